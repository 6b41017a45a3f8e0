package com.zenladex.ddot.glucose

import android.app.Application
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import com.zenladex.ddot.AIReportsScreen
import com.zenladex.ddot.ReadingTimeUi
import com.zenladex.ddot.Sensor14DayReportScreen
import com.zenladex.ddot.api.ApiClient
import com.zenladex.ddot.api.GlucoseRepository
import com.zenladex.ddot.api.models.DeviceActivateRequest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GlucoseReportsTest {
    private val compose = mainThreadComposeRule()

    @get:Rule
    val rules = withComposeHost(compose)

    /**
     * The label can match more than one node, so this takes the first match; scrolling first
     * reaches a tab that is off screen.
     */
    private fun openTab(label: String) = compose.onAllNodesWithText(label)[0].performScrollTo().performClick()

    @Test
    fun eachTabComposesItsSection() {
        compose.setContent { AIReportsScreen(rememberNavController()) }
        // Timeline first: its search and category filter narrow the events.
        compose.onNodeWithText("Metformin increased").assertExists()
        // The category filter removes events of other kinds, such as the lab result below.
        compose.onNodeWithText("Medication").performClick()
        compose.onNodeWithText("HbA1c 7.8 %").assertDoesNotExist()
        // The search works together with the chosen category, so an event must pass both to stay.
        compose.onNodeWithText("Search").performTextInput("dose")
        compose.onNodeWithText("Metformin increased").assertDoesNotExist()

        openTab("Summary")
        compose.onNodeWithText("• Kidney function and lipids are within their reference ranges.").assertExists()
        openTab("Case Overview")
        compose.onNodeWithText("Fasting glucose").assertExists()
        openTab("Clinical Data")
        compose.onNodeWithText("Creatinine").assertExists()
        // Medications is a sub-section inside Clinical Data, and its entries appear only after
        // this click.
        compose.onNodeWithText("Medications").performClick()
        compose.onNodeWithText("Glimepiride 1 mg, Once daily").assertExists()
        openTab("Missing Info")
        compose.onNodeWithText("• No eye examination on record").assertExists()
        openTab("Notes")
        compose.onNodeWithText("Take metformin with meals.").assertExists()
    }

    @Test
    fun sensorReportSummarisesEachDaySinceActivation() {
        val profileId = signIn("9100000021")
        // The activation time is two days back and cut to whole seconds before it goes out as an
        // ISO string.
        val activatedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).minus(2, ChronoUnit.DAYS)
        runBlocking {
            val device = ApiClient.deviceService.activateDevice(
                DeviceActivateRequest(profileId, "QR", "SN-REPORT-1", activatedAt = activatedAt.toString())
            )
            // Hours 1 and 2 fall in the first day after activation and hour 25 in the second, so
            // the report has two day rows.
            listOf(1L to 100, 2L to 150, 25L to 250).forEach { (hours, value) ->
                GlucoseRepository.get(app).createManualReading(
                    value, Date.from(activatedAt.plus(hours, ChronoUnit.HOURS)), ReadingTimeUi.Random, device.deviceId
                )
            }
        }
        compose.setContent { Sensor14DayReportScreen(rememberNavController()) }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("3 readings")).fetchSemanticsNodes().isNotEmpty() }
        // The overall average (100 + 150 + 250) / 3 = 166.7 is shown rounded as 167.
        compose.onNodeWithText("167").assertExists()
        // Day one has 100 and 150, which average 125, and both count as in range.
        compose.onNodeWithText("2 readings · avg 125 · 100–150 mg/dL · 100% in range").assertExists()
        // performScrollToNode fails if no node matches, so this line also asserts the second day's
        // row with its single out-of-range 250.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("1 reading · avg 250 · 250–250 mg/dL · 0% in range"))
    }
}
