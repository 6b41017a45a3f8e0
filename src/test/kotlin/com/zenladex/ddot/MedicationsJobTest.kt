/*
 * Runs the app from MainActivity. A returning user with a filled profile reaches Home, opens and
 * cancels Home's add-medication form, then adds Metformin twice a day from the Add tab. The test
 * queries the repository directly to check the saved times and the pending intakes created for
 * them. It then opens the Medications route through the activity's nav controller, marks the 09:00
 * dose taken, and checks the result both on screen and in today's intakes on the backend.
 */
package com.zenladex.ddot

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenladex.ddot.api.AuthRepository
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.glucose.forgetAppSingletons
import com.zenladex.ddot.glucose.signInReturningUser
import com.zenladex.ddot.stubs.push.FirebaseMessagingStandIn
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Medications (JOBS.md 25): a medication added from the Add tab gets its intakes; a dose marked taken shows so. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w411dp-h2000dp", shadows = [FirebaseMessagingStandIn::class],
    instrumentedPackages = ["com.google.firebase.messaging"],
)
class MedicationsJobTest {
    @get:Rule
    val compose = createEmptyComposeRule(Dispatchers.Main)

    /**
     * Waits up to ten seconds for at least one node with exactly this text.
     */
    private fun waitFor(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), 10_000)

    /**
     * When the text appears more than once, the last match in tree order is scrolled into view and
     * tapped.
     */
    private fun tap(text: String) = compose.onAllNodesWithText(text).onLast().performScrollTo().performClick()

    @Test
    fun aMedicationAddedFromTheAddTabGetsItsIntakesAndADoseMarkedTakenShowsAsTaken() {
        forgetAppSingletons()
        val app = ApplicationProvider.getApplicationContext<Application>()
        signInReturningUser("9000025010")
        // Written through the repository before launch, so the activity finds a profile with a
        // name, birth date and gender already set.
        runBlocking { AuthRepository.get(app).upsertProfile(fullName = "Ravi", dateOfBirth = "1980-01-01", gender = "M") }
        val health = HealthRepository.get(app)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor(app.getString(R.string.footer_home))
            // Home's medications card opens the form fully expanded: its Save shows without scrolling.
            tap(app.getString(R.string.home_meds_add))
            // onLast picks the form's Save when that text appears on more than one node.
            compose.onAllNodesWithText(app.getString(R.string.meds_save)).onLast().assertIsDisplayed()
            tap(app.getString(R.string.meds_cancel))
            compose.onAllNodesWithContentDescription(app.getString(R.string.footer_add)).onLast().performClick()
            waitFor("Medication")
            // onFirst here: the Add menu's Medication entry is expected to be the first node with
            // that text.
            compose.onAllNodesWithText("Medication").onFirst().performScrollTo().performClick()
            waitFor("Medicine name")

            // The name from its suggestions, strength and dosage typed, then twice a day.
            tap("Metformin")
            // Matched by the field's hint text, which hasText also sees on an empty editable
            // field.
            compose.onNode(hasSetTextAction() and hasText("e.g. 500 mg")).performTextInput("500 mg")
            compose.onNode(hasSetTextAction() and hasText("e.g. 1 tablet")).performTextInput("1 tablet")
            tap("Twice a day")
            tap("Save")
            // The form is treated as closed once its Medicine name field has left the tree.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Medicine name").fetchSemanticsNodes().isEmpty() }

            // single() fails if the save made anything other than exactly one medication for this
            // user.
            val medication = runBlocking { health.listAllMedications() }.single()
            // Twice a day is expected to give the times 09:00 and 21:00.
            assertEquals("Metformin" to listOf("09:00", "21:00"), medication.name to medication.frequency?.times)
            val day = 86_400_000L
            // The range runs from a day before now to eight days after. It must hold 7 days × 2
            // times = 14 pending intakes for this medication.
            val intakes = runBlocking { health.listIntakesInRange(Date(System.currentTimeMillis() - day), Date(System.currentTimeMillis() + 8 * day)) }
            // Seven days of the two times, from today (UTC) on.
            assertEquals(14, intakes.count { it.medicationId == medication.id && it.status == "PENDING" })

            // The safe call skips navigation if the activity has not set navControllerRef.
            scenario.onActivity { it.navControllerRef?.navigate("Medications") }
            // The Taking tab: the medication with its two times, none of today's taken yet (the Today tile).
            waitFor("Metformin")
            waitFor("0/2")
            // The dose chip's label comes from formatPillLabel, so the test follows whatever
            // display format it gives 09:00.
            tap(MedicationIntakeSupport.formatPillLabel("09:00"))
            waitFor(app.getString(R.string.meds_mark_title))
            // onLast picks the last node with the Taken label if it appears more than once.
            compose.onAllNodesWithText(app.getString(R.string.meds_mark_taken)).onLast().performClick()
            waitFor("Taken today")
            waitFor("1/2")
            // Characters 11 to 15 of an ISO-8601 instant are its HH:mm, and sorting by time fixes
            // the order before the comparison.
            val today = runBlocking { health.listTodayIntakesUtc() }.filter { it.medicationId == medication.id }
            assertEquals(
                listOf("09:00" to "TAKEN", "21:00" to "PENDING"),
                today.map { it.scheduledAt.substring(11, 16) to it.status }.sortedBy { it.first },
            )
        }
    }
}
