// Moves to src/test/kotlin/com/zenladex/ddot/ once AuthRepository and HealthRepository are in the build.
package com.zenladex.ddot

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.zenladex.ddot.api.AuthRepository
import com.zenladex.ddot.api.NetworkModule
import com.zenladex.ddot.stubs.backend.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Saves one record of each wellness kind through its sheet on WellnessPageScreen. It then checks
 * that the record shows on the kind's card and on its log screen, for a user signed in on
 * BackendStub.shared.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WellnessLogsTest {
    /**
     * This is not annotated as a rule on its own. It runs inside rules, after the activity has
     * been registered.
     */
    private val compose = createComposeRule()

    /**
     * createComposeRule starts a ComponentActivity, which Robolectric launches only once its
     * package manager knows the activity. The outer rule adds it before the compose rule begins.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }).around(compose)

    @Before
    fun signIn() {
        // Signs in through the OTP steps and then saves a profile. runBlocking holds the setup
        // until all three calls finish.
        runBlocking {
        val stub = BackendStub.shared
        val app = ApplicationProvider.getApplicationContext<Application>()
        NetworkModule.initialize(app)
        val auth = AuthRepository.get(app)
        auth.sendOtp("+91", "9000012012")
        // The code is read back from BackendStub for this number, and the !! fails the setup if
        // sendOtp left none.
        auth.verifyOtp("+91", "9000012012", stub.otpFor("+91", "9000012012")!!)
        auth.upsertProfile(fullName = "Asha", dateOfBirth = "1990-01-01", gender = "F")
        }
    }

    /**
     * Polls for up to 10 seconds for any node with the text, and throws if none appears.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // The sheet is the last window, so its node is the last of those with the text.
    private fun tap(text: String) = compose.onAllNodesWithText(text).onLast().performScrollTo().performClick()

    // Each kind: the card's log action, the choices tapped in its sheet, what the card then
    // shows, and its log's route with what the log shows.
    private class Kind(val action: String, val choices: List<String>, val card: String, val route: String?, val log: String)

    /**
     * Sleep and recovery tap no choices, so they save the sheet's starting values. The sleep log
     * is matched by a time, 11:00 PM, rather than by the 8h its card shows. Cycle has no route, so
     * only its card is checked and its empty log text is never read.
     */
    private val kinds = listOf(
        Kind("Log urine", listOf("Light yellow", "Normal"), "Light yellow", "UrineLogs", "Light yellow"),
        Kind("Log stool", listOf("Smooth and soft", "Brown", "Low"), "Brown", "BowelLogs", "Brown"),
        Kind("Log mood", listOf("Happy", "None"), "Happy", "MoodLogs", "Happy"),
        Kind("Log sleep", emptyList(), "8h", "SleepLogs", "11:00 PM"),
        Kind("Log symptoms", listOf("Yes"), "Mild today", "SymptomsLogs", "Mild today"),
        Kind("Log recovery", emptyList(), "8 h", "RecoveryLogs", "8 h"),
        Kind("Log cycle", listOf("Medium"), "Medium", null, ""),
    )

    @Test
    fun aRecordOfEachKindSavedThroughItsSheetShowsOnItsLogAndOnTheWellnessPage() {
        // Set inside setContent and read only afterwards, on the UI thread, when the test
        // navigates.
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            // Only the routes named in kinds are registered, since cycle has none.
            NavHost(nav, "WellnessPage") {
                composable("WellnessPage") { WellnessPageScreen(nav) }
                composable("UrineLogs") { UrineLogsScreen(nav) }
                composable("BowelLogs") { BowelLogsScreen(nav) }
                composable("MoodLogs") { MoodLogsScreen(nav) }
                composable("SleepLogs") { SleepLogsScreen(nav) }
                composable("SymptomsLogs") { SymptomsLogsScreen(nav) }
                composable("RecoveryLogs") { RecoveryLogsScreen(nav) }
            }
        }
        for (kind in kinds) {
            // Scrolls the page's scrollable node until a node with the action's text is reached,
            // so the click that follows lands on it.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(kind.action))
            compose.onAllNodesWithText(kind.action).onFirst().performClick()
            // Choices go through tap, so each one hits the sheet's copy of a label that can also
            // show on the page behind it.
            kind.choices.forEach(::tap)
            tap("Save")
            // The card reloads after the save; the page scrolls to it once it shows the record.
            compose.waitUntil(10_000) {
                // performScrollToNode throws while no node has the card text. runCatching turns
                // that into false, so waitUntil tries again until the reload shows the record.
                runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(kind.card)) }.isSuccess
            }
            kind.route?.let { route ->
                compose.runOnUiThread { nav.navigate(route) }
                waitFor(kind.log)
                compose.runOnUiThread { nav.popBackStack() }
            }
        }
    }
}
