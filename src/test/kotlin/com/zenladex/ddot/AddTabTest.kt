/*
 * Drives the real MainActivity through a signed-in woman's Add tab. It checks that Mood opens a
 * sheet whose saved choice reaches the health repository, and that Diet opens the food entry
 * screen. The user and profile are set up before launch so that the first composition already sees
 * them. The test waits on visible text rather than on a fixed delay.
 */
package com.zenladex.ddot

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenladex.ddot.api.AuthRepository
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.glucose.forgetAppSingletons
import com.zenladex.ddot.glucose.signInReturningUser
import com.zenladex.ddot.stubs.push.FirebaseMessagingStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Add tab (JOBS.md 17): each entry opens its sheet or its screen. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FirebaseMessagingStandIn::class], instrumentedPackages = ["com.google.firebase.messaging"])
class AddTabTest {
    /**
     * An empty rule, because ActivityScenario launches the activity, not the compose rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Waits up to 10 seconds for a node whose whole text equals the given string.
     */
    private fun waitFor(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), 10_000)

    /**
     * When a label appears more than once, the last match in the tree is used, scrolled into view,
     * then clicked.
     */
    private fun tap(text: String) = compose.onAllNodesWithText(text).onLast().performScrollTo().performClick()

    @Test
    fun aWomansAddTabOffersTheCycleLogsAMoodThroughItsSheetAndOpensDietEntry() {
        // Comes before sign-in so that the sign-in and profile below land on fresh singletons.
        forgetAppSingletons()
        val app = ApplicationProvider.getApplicationContext<Application>()
        signInReturningUser("9000017010")
        // The profile is written before launch with gender "F", so the Add tab reads it when it
        // starts.
        runBlocking { AuthRepository.get(app).upsertProfile(fullName = "Asha", dateOfBirth = "1990-01-01", gender = "F") }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(app.getString(R.string.footer_home))
            // The bar's centre button (+) opens the Add tab.
            compose.onAllNodesWithContentDescription(app.getString(R.string.footer_add)).onLast().performClick()
            // The cycle entry is offered once the profile reads as female.
            waitFor("Menstrual cycle")

            // Uses onFirst, unlike tap, so that the Add tab's own entry is clicked.
            compose.onAllNodesWithText("Mood").onFirst().performScrollTo().performClick()
            waitFor("Log mood")
            // The taps run in this order: the mood, then the second choice, then Save.
            listOf("Happy", "None", "Save").forEach(::tap)
            // The sheet closing shows that the save finished, and only then is the repository
            // read.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Log mood").fetchSemanticsNodes().isEmpty() }
            val moods = runBlocking { HealthRepository.get(app).listMoodWellness() }
            // single() also proves that exactly one mood was stored. The label "Happy" is stored
            // as "happy".
            assertEquals("happy", moods.single().data?.mood)

            compose.onAllNodesWithText("Diet").onFirst().performScrollTo().performClick()
            waitFor("Food item")
        }
    }
}
