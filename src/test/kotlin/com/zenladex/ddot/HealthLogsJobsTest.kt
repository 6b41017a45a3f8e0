/*
 * Drives each health-log screen through one base class. A rule chain signs a test phone number in
 * against the shared backend stub before the compose rule runs, so every screen composes with a
 * saved session. saveEntry composes a screen, opens its sheet by a button text, types values into
 * the text fields in the order they appear, runs an optional extra step such as picking a chip,
 * and taps Save. Each subclass then waits for the row text that the list shows after reloading.
 * The last class instead composes three entry sheets on their own, one after another, and expects
 * each to refuse an empty save with its own error.
 */
package com.zenladex.ddot

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.zenladex.ddot.api.ApiClient
import com.zenladex.ddot.api.AuthSessionStore
import com.zenladex.ddot.api.NetworkModule
import com.zenladex.ddot.api.models.SendOtpRequest
import com.zenladex.ddot.api.models.VerifyOtpRequest
import com.zenladex.ddot.glucose.forgetAppSingletons
import com.zenladex.ddot.stubs.backend.BackendStub
import kotlinx.coroutines.runBlocking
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
 * Each entry is saved through its sheet on its log screen, reaches the backend stand-in and is listed
 * again from it. One class a job: each runs in a JVM of its own, as the app in a new process.
 */
@RunWith(RobolectricTestRunner::class)
// A tall screen composes every item of the log lists.
@Config(application = Application::class, qualifiers = "w411dp-h2400dp")
abstract class HealthLogsJobs {
    /**
     * Not a rule by itself: it runs inside the chain below, so the setup step finishes before any
     * test sets content.
     */
    protected val compose = createComposeRule()

    /**
     * RuleChain runs the outer TestRule around the compose rule, so the activity is registered and
     * the session saved before the compose rule starts its host activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                // The compose rule hosts content in a ComponentActivity, which Robolectric starts
                // only if the package manager lists it.
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                // Runs before signIn, so whatever it resets is reset before the network module is
                // initialised and the session saved.
                forgetAppSingletons()
                signIn(app)
                base.evaluate()
            }
        }
    }).around(compose)

    /**
     * Goes through the OTP exchange. sendOtp makes the backend stub hold a code for the number,
     * otpFor reads it back (the !! fails the test if none was held), and the session that
     * verifyOtp returns is saved so screens call the API as this user. runBlocking holds the test
     * thread until the session is stored.
     */
    private fun signIn(app: Application) = runBlocking {
        val backend = BackendStub.shared
        NetworkModule.initialize(app)
        ApiClient.authService.sendOtp(SendOtpRequest("+91", PHONE))
        val otp = backend.otpFor("+91", PHONE)!!
        AuthSessionStore.get(app).saveAuthSession(ApiClient.authService.verifyOtp(VerifyOtpRequest("+91", PHONE, otp, null)))
    }

    /**
     * Polls for up to 30 seconds until at least one node carries the text, and throws a timeout if
     * none appears. With substring true a partial match counts, as for the BMI row, which has more
     * text around its values.
     */
    protected fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Opens the sheet with [openText], types [values] into its fields in order and saves. */
    protected fun saveEntry(screen: @Composable () -> Unit, openText: String, vararg values: String, extra: () -> Unit = {}) {
        // Content is set inside this helper, and a compose rule accepts setContent only once, so
        // each test makes a single saveEntry call.
        compose.setContent { screen() }
        waitFor(openText)
        compose.onNodeWithText(openText).performClick()
        waitFor("Save")
        // Fields are indexed in semantics-tree order, so values[0] goes into the first editable
        // field. For BMI, 70 goes into the first field and 175 into the second.
        val fields = compose.onAllNodes(hasSetTextAction())
        values.forEachIndexed { i, value -> fields[i].performTextInput(value) }
        // Runs after typing and before the pause and Save, for example to pick the meal type or
        // the workout kind.
        extra()
        // A user takes more than a second over a sheet. The lists ask up to the current whole second
        // (HealthRepository sends no fraction), so an entry stamped within that second shows only later.
        Thread.sleep(1_000)
        // Scrolls Save into view first, in case the sheet's content pushes it below the visible
        // area.
        compose.onNodeWithText("Save").performScrollTo().performClick()
    }

    private companion object {
        /**
         * Every subclass signs in as this number.
         */
        const val PHONE = "9000001111"
    }
}

/**
 * After typing 70 and then 175, the list row shows kg and cm, each with one decimal, and the wait
 * matches that part of the row.
 */
class BmiLogJobTest : HealthLogsJobs() {
    @Test
    fun bmiEntryIsListed() {
        saveEntry({ BmiLogsScreen(rememberNavController()) }, "Update BMI", "70", "175")
        waitFor("70.0 kg · 175.0 cm", substring = true)
    }
}

/**
 * Systolic 131 and diastolic 84 show as one reading with the category label Elevated. Taking [0]
 * only asserts that at least one such node exists, because the label may appear more than once.
 */
class BloodPressureLogJobTest : HealthLogsJobs() {
    @Test
    fun bloodPressureEntryIsListed() {
        saveEntry({ BloodPressureLogsScreen(rememberNavController()) }, "Log blood pressure", "131", "84", "72")
        waitFor("131/84 mmHg")
        compose.onAllNodesWithText("Elevated")[0].assertExists()
    }
}

/**
 * Name, weight and calories are typed and the Lunch chip is tapped before Save. The row joins the
 * three values with middle dots.
 */
class DietLogJobTest : HealthLogsJobs() {
    @Test
    fun mealIsListed() {
        saveEntry({ DietLogsScreen(rememberNavController()) }, "Log a meal", "Poha", "150", "260") {
            compose.onNodeWithText("Lunch").performClick()
        }
        waitFor("Poha · 150 g · 260 kcal")
    }
}

/**
 * Duration 47 and calories 310 are typed and Cycling is chosen. The calories label is looked up
 * among all nodes because it may appear more than once.
 */
class ActivityLogJobTest : HealthLogsJobs() {
    @Test
    fun workoutIsListed() {
        saveEntry({ ActivityLogsScreen(rememberNavController()) }, "Log workout", "47", "310") {
            compose.onNodeWithText("Cycling").performClick()
        }
        waitFor("47 min")
        compose.onAllNodesWithText("310 cal")[0].assertExists()
    }
}

/**
 * Covers an entry's whole life: it is saved with dose 13, edited to 15 through the row's edit
 * icon, then deleted through the same sheet until the empty-list text shows.
 */
class InsulinLogJobTest : HealthLogsJobs() {
    @Test
    fun insulinDoseIsListedEditedAndDeleted() {
        saveEntry({ InsulinLogsScreen(rememberNavController()) }, "Log insulin", "Lantus", "13")
        waitFor("13 U")
        compose.onAllNodesWithContentDescription("Edit insulin log")[0].performClick()
        waitFor("Save changes")
        // The second editable field holds the dose. It is cleared first, otherwise 15 would be
        // added to the 13 already there.
        compose.onAllNodes(hasSetTextAction())[1].performTextClearance()
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("15")
        compose.onNodeWithText("Save changes").performScrollTo().performClick()
        waitFor("15 U")
        // Reopens the first row's edit sheet, which is the edited entry because it is the only
        // one.
        compose.onAllNodesWithContentDescription("Edit insulin log")[0].performClick()
        compose.onNodeWithText("Delete log").performScrollTo().performClick()
        waitFor("No insulin logs yet")
        // Confirms that the row is gone, not only that the empty text appeared.
        compose.onAllNodesWithText("15 U").assertCountEquals(0)
    }
}

/**
 * Uses the signed-in base class but composes the sheets without any screen around them.
 */
class HealthLogsJobsTest : HealthLogsJobs() {
    @Test
    fun rejectedEntriesStayOpenWithTheirError() {
        // Backed by Compose state, so changing sheet in the loop recomposes with the next sheet.
        // All three sheets share the single setContent call.
        var sheet by mutableIntStateOf(0)
        compose.setContent {
            when (sheet) {
                0 -> EnterExerciseSheet(onDismiss = {}, onSaved = {}, showCollapseHomeButton = true)
                1 -> EnterDietSheet(onDismiss = {}, onSaved = {})
                else -> EnterInsulinSheet(showSheet = true, onDismiss = {})
            }
        }
        // Listed in the order of the when branches: index 0 is the exercise sheet, 1 the diet
        // sheet and 2 the insulin sheet.
        val errors = listOf("Enter the duration.", "Add at least one item.", "Enter the insulin name.")
        errors.forEachIndexed { i, error ->
            sheet = i
            compose.onNodeWithText("Save").performScrollTo().performClick()
            waitFor(error)
        }
        // With only the insulin name filled in, the next Save is expected to fail on the dose
        // instead.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Lantus")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        waitFor("Enter a valid dose.")
    }
}
