package com.zenladex.ddot

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.navigation.compose.rememberNavController
import com.zenladex.ddot.api.GlucoseRepository
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.MedicationFrequencyDto
import com.zenladex.ddot.glucose.app
import com.zenladex.ddot.glucose.mainThreadComposeRule
import com.zenladex.ddot.glucose.signIn
import com.zenladex.ddot.glucose.withComposeHost
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HomeDashboardTest {
    private val compose = mainThreadComposeRule()

    @get:Rule
    val rules = withComposeHost(compose)

    /** The Home tab, as the Home route shows it, summarises what the user logged on the backend. */
    @Test
    fun homeTabShowsTheUsersReadingsAndWorkouts() {
        signIn("9100001001")
        val now = System.currentTimeMillis()
        runBlocking {
            val glucose = GlucoseRepository.get(app)
            glucose.createManualReading(120, Date(now - 60 * 60_000L), ReadingTimeUi.Random)
            glucose.createManualReading(250, Date(now - 10 * 60_000L), ReadingTimeUi.Random)
            val health = HealthRepository.get(app)
            health.createExercise("WALKING", 40, 150, "GOOD", null, Date(now - 30 * 60_000L))
            // A dose due later today (UTC), marked taken already.
            val pill = health.createMedication("Atorvastatin", "TABLET", "10 mg", "1 tablet", MedicationFrequencyDto("DAILY", listOf("23:59")), MedicationIntakeSupport.utcYmd(), null, "SELF", null, null)
            health.markIntake(pill.id, health.listTodayIntakesUtc().single().id, "TAKEN")
        }
        compose.setContent { HomeScreen(rememberNavController()) }

        val list = compose.onNode(hasScrollAction())
        fun shows(text: String) {
            compose.waitUntil(10_000) {
                runCatching { list.performScrollToNode(hasText(text)) }.isSuccess
            }
        }
        // The blood sugar card: the two readings' average (185), the highest of the last 4 hours, and
        // the HbA1c that average gives.
        shows("Alert range 70–180 mg/dL")
        shows("185")
        shows("250")
        shows("Estimated HbA1c 8.1%")
        // The insights card's 14-day average, and the activity card's week.
        shows("185 mg/dL")
        shows("1 workout")
        shows("40 min")
        // The medications card counts today's dose taken, as Medications does.
        shows("1/1")

        // The chart's add button (not the card's fingerstick entry) opens the quick add; a choice there
        // replaces it with that entry's sheet.
        val chartAdd = hasContentDescription("Add reading") and !hasText("Fingerstick blood glucose")
        list.performScrollToNode(chartAdd)
        compose.onNode(chartAdd).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Glucose and insulin")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Calibration").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Glucose and insulin")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Blood glucose").assertExists()
    }
}
