/*
 * Adds two manual glucose readings for a returning user straight through the repository. It then
 * launches MainActivity, taps the Readings footer tab and checks that both values appear in their
 * manual-row form. Both readings are stamped within the last minute.
 */
package com.zenladex.ddot

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zenladex.ddot.api.GlucoseRepository
import com.zenladex.ddot.glucose.app
import com.zenladex.ddot.glucose.forgetAppSingletons
import com.zenladex.ddot.glucose.signInReturningUser
import com.zenladex.ddot.stubs.push.FirebaseMessagingStandIn
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Notes tab (JOBS.md 16), labelled Readings: the day's readings the user logged on the backend. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w411dp-h2000dp",
    shadows = [FirebaseMessagingStandIn::class], instrumentedPackages = ["com.google.firebase.messaging"],
)
class NotesTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun theReadingsTabListsTodaysReadingsFromTheBackend() {
        forgetAppSingletons()
        signInReturningUser("9000016010")
        val now = System.currentTimeMillis()
        // runBlocking makes both creates finish before the activity launches, so the tab's first
        // load can include them.
        runBlocking {
            val glucose = GlucoseRepository.get(app)
            glucose.createManualReading(112, Date(now - 60_000L), ReadingTimeUi.Random)
            glucose.createManualReading(245, Date(now), ReadingTimeUi.Random)
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            val readingsTab = app.getString(R.string.footer_readings)
            compose.waitUntilAtLeastOneExists(hasText(readingsTab), 10_000)
            // onLast picks the footer tab when its label text appears on more than one node.
            compose.onAllNodesWithText(readingsTab).onLast().performClick()
            // Manual readings carry no sensor, so the row says so instead of a device's last digits.
            compose.waitUntilAtLeastOneExists(hasText("245 mg/dL (manual)"), 10_000)
            // Checked without a wait, once the 245 row has already appeared.
            compose.onNodeWithText("112 mg/dL (manual)").assertExists()
        }
    }
}
