/*
 * End-to-end Robolectric tests that launch MainActivity through ActivityScenario and drive
 * onboarding against BackendStub. They cover choosing a language, signing in by phone and OTP,
 * entering personal details, accepting the legal texts, editing the profile, switching the
 * language back and logging out. Other tests check the phone length rule, OTP refusal and the
 * resend countdown, that a name and a gender are required, and that the birth date reaches the API
 * in ASCII digits under an Arabic locale. reset runs both before and after each test, so
 * preferences, locale, cached singletons and the session start clean. Screens are identified by
 * the nav controller's current route and found by text, with helpers that wait for idle before
 * acting.
 */
package com.zenladex.ddot

import android.app.Application
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.os.LocaleListCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenladex.ddot.api.AuthRepository
import com.zenladex.ddot.glucose.forgetAppSingletons
import com.zenladex.ddot.glucose.signIn
import com.zenladex.ddot.stubs.backend.BackendStub
import com.zenladex.ddot.stubs.host.SystemLocaleStandIn
import com.zenladex.ddot.stubs.picker.DocumentPickerStandIn
import com.zenladex.ddot.stubs.push.FirebaseMessagingStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import java.io.File
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Onboarding and the account, from MainActivity against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w411dp-h891dp",
    shadows = [FirebaseMessagingStandIn::class, SystemLocaleStandIn::class], instrumentedPackages = ["com.google.firebase.messaging"]
)
class OnboardingTest {
    /**
     * An empty rule, because the content comes from the launched activity rather than from
     * setContent.
     */
    @get:Rule
    val compose = createEmptyComposeRule(Dispatchers.Main)
    /**
     * A getter, so it is read fresh each time rather than captured once when the test instance is
     * built.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Set by launch and closed by reset; stays null until a test launches.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun fresh() = reset()

    /** Resets what the app keeps beyond one test: the locale, the start flags and the session. */
    @After
    fun reset() {
        // Closed first so no activity is running while its preferences and session are changed
        // underneath it.
        scenario?.close()
        // Clears the per-app locale that the Hindi run sets; the next line restores the JVM
        // default that the Arabic test changes.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        Locale.setDefault(Locale.US)
        forgetAppSingletons()
        runBlocking {
            // These two flags decide where launch opens: with no language chosen it opens at
            // LanguageSelection, otherwise at Welcome.
            DdotPrefs(app).setHasSelectedLanguage(false)
            DdotPrefs(app).setHasCompletedWelcome(false)
            AuthRepository.get(app).logout()
        }
    }

    private fun launch(languageChosen: Boolean = false) {
        // Written before launch so MainActivity reads it at start: false opens LanguageSelection,
        // true skips to Welcome, or further when a session already exists, as in
        // detailsNeedANameAndAGender.
        runBlocking { DdotPrefs(app).setHasSelectedLanguage(languageChosen) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** The current route; if the locale change recreated the activity, the scenario holds the new one. */
    private fun route(): String? {
        var route: String? = null
        // onActivity runs on the main thread, and the local var carries the value out of the
        // lambda; a null controller just leaves null for await to poll past.
        scenario!!.onActivity { route = it.navControllerRef?.currentDestination?.route }
        return route
    }

    /**
     * Routes with arguments are compared by their pattern, such as
     * OTPVerification/{countryCode}/{phoneNumber}, not by the filled-in values.
     */
    private fun await(route: String) = compose.waitUntil(10_000) { route() == route }

    private fun awaitText(text: String) = compose.waitUntilAtLeastOneExists(hasText(text, substring = true), 10_000)

    /** A text of the app in its current language. */
    private fun text(id: Int) = app.getString(id)

    /**
     * Waits for idle first so that text which has just been recomposed is found; onNodeWithText
     * fails if no node or several nodes match.
     */
    private fun node(text: String) = compose.waitForIdle().let { compose.onNodeWithText(text) }

    private fun click(text: String) = node(text).performClick()

    private fun scrollAndClick(text: String) = node(text).performScrollTo().performClick()

    /**
     * Types into the first editable field, which is the phone or name box on the screens this is
     * used on.
     */
    private fun type(text: String) = compose.onAllNodes(hasSetTextAction())[0].performTextInput(text)

    /** Clears the six digit boxes, then types the code into them. */
    private fun enterOtp(code: String) {
        (5 downTo 0).forEach { compose.onAllNodes(hasSetTextAction())[it].performTextReplacement("") }
        // The boxes were emptied from last to first above; the digits then go in by index, one per
        // box.
        code.forEachIndexed { i, digit -> compose.onAllNodes(hasSetTextAction())[i].performTextReplacement("$digit") }
    }

    @Test
    fun firstRunSignsInSavesDetailsAcceptsTheAgreementAndLogsOut() {
        val prefs = DdotPrefs(app)
        launch()
        await("LanguageSelection")
        click("हिंदी")
        click("Continue")
        await("Welcome")
        // The choice is saved before Welcome shows, so reading it here already sees Hindi.
        assertEquals(LanguageOption.Hindi, runBlocking { prefs.getSelectedLanguageSync() })
        // The app speaks Hindi from here on: Welcome's texts are values-hi's.
        awaitText("स्वागत है")

        // From here on, texts are looked up from resources, because literal English would not
        // match the Hindi UI.
        click(text(R.string.welcome_login_signup))
        type("9876500001")
        click(text(R.string.auth_get_otp))
        // The code is read from the backend for the number with its +91 code; the !! fails the
        // test if no code was sent.
        await("OTPVerification/{countryCode}/{phoneNumber}")
        enterOtp(backend.otpFor("+91", "9876500001")!!)
        await("PersonalDetails")

        type("Asha Rao")
        click(text(R.string.auth_gender_female))
        click(text(R.string.action_continue))
        await("UserAgreementAcceptance")
        // These legal screens are matched by literal English text even though the app is in Hindi.
        click("I have read and agree to the User Agreement")
        click("I Agree")
        await("PrivacyPolicyAcceptance")
        click("I have read and agree to the Privacy Policy")
        click("I Agree")
        await("Home")
        // Reaching Home follows both acceptances being recorded locally and the welcome flag being
        // set.
        assertTrue(LegalAcceptanceStore(app).hasAcceptedAllRequired)
        assertTrue(runBlocking { prefs.hasCompletedWelcome.first() })

        // The details are edited from the Profile tab and saved to the backend.
        compose.onNode(hasText(text(R.string.footer_profile)) and hasClickAction()).performClick()
        awaitText("Asha Rao")
        listOf(R.string.profile_share_my_profile, R.string.profile_monitor).forEach { node(text(it)).assertExists() }
        scrollAndClick(text(R.string.profile_menu_personal_settings))
        await("PersonalSettings")
        awaitText("Asha Rao")
        // An emptied name holds Save back.
        node(text(R.string.settings_personal_full_name)).performTextReplacement("")
        // An empty name keeps Save disabled; retyping the name below enables it again before the
        // photo step.
        node(text(R.string.action_save)).assertIsNotEnabled()
        node(text(R.string.settings_personal_full_name)).performTextInput("Asha Rao")
        // A photo picked for the profile is uploaded and shown on the Profile tab.
        click(text(R.string.settings_photo_change))
        // The picked file is handed straight to the activity; the path is relative to the module
        // directory the tests run from.
        scenario!!.onActivity { DocumentPickerStandIn.pick(it, File("src/main/res/drawable-xhdpi/sleep_model.png")) }
        awaitText(text(R.string.settings_photo_updated))
        node(text(R.string.settings_personal_city)).performTextInput("Pune")
        click(text(R.string.action_save))
        await("Home")
        // The Profile tab joins gender and city as "gender, city", so this confirms that the city
        // typed before Save was stored.
        awaitText("${text(R.string.auth_gender_female)}, Pune")
        compose.waitUntilAtLeastOneExists(hasContentDescription(text(R.string.profile_photo_cd)), 10_000)

        // Back to English from the Profile tab's language setting.
        scrollAndClick(text(R.string.profile_menu_language))
        await("LanguageSettings")
        // English can appear in more than one node on the language screen, so the first is taken.
        compose.onAllNodesWithText("English").onFirst().performClick()
        click(text(R.string.action_continue))
        await("Home")
        assertEquals(LanguageOption.English, runBlocking { prefs.getSelectedLanguageSync() })

        // The English label works here because the app was switched back to English above.
        scrollAndClick("Log out")
        await("Welcome")
        assertFalse(AuthRepository.get(app).isAuthenticated())
        // Logging out also clears the welcome flag, not only the session.
        assertFalse(runBlocking { prefs.hasCompletedWelcome.first() })
    }

    @Test
    fun phoneNeedsTenDigitsAndTheBackendRefusesAWrongOrUsedCode() {
        // The language counts as already chosen, so the app opens at Welcome.
        launch(languageChosen = true)
        await("Welcome")
        click("Log in or sign up")
        type("98765")
        node("Get OTP").assertIsNotEnabled()
        // Five digits keep Get OTP disabled; five more in the same field make ten and enable it.
        type("00002")
        node("Get OTP").assertIsEnabled().performClick()
        await("OTPVerification/{countryCode}/{phoneNumber}")
        // A code that never came is asked for again once the countdown ends, with the boxes empty.
        val first = backend.otpFor("+91", "9876500002")
        // Steps past the countdown one second at a time on both clocks before Resend OTP is
        // tapped.
        repeat(32) {
            // The countdown recomposes on the test's clock and waits on the looper's.
            compose.mainClock.advanceTimeBy(1_000)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        click("Resend OTP")
        // The looper is idled inside the wait so that main-thread work started by the resend can
        // run while polling.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); backend.otpFor("+91", "9876500002") != first }

        val code = backend.otpFor("+91", "9876500002")!!
        // Picks a six-digit code that is certain to differ from the real one, so the backend must
        // refuse it.
        enterOtp(if (code == "111111") "222222" else "111111")
        // The refusal shows as its HTTP status text, while the route stays on OTP verification
        // with no session.
        awaitText("HTTP 400")
        assertEquals("OTPVerification/{countryCode}/{phoneNumber}", route())
        assertFalse(AuthRepository.get(app).isAuthenticated())

        enterOtp(code)
        await("PersonalDetails")
        // The code is spent: verifying it again is refused.
        val reused = runCatching { runBlocking { AuthRepository.get(app).verifyOtp("+91", "9876500002", code) } }
        assertTrue(reused.isFailure)
    }

    @Test
    fun detailsNeedANameAndAGender() {
        // Signed in but with no details saved, so launch goes straight to PersonalDetails.
        signIn("9876500003")
        // On a phone in Arabic, dates show in Arabic digits; the API's birth date keeps ASCII ones.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        launch(languageChosen = true)
        await("PersonalDetails")
        click("Male")
        // Gender alone is not enough, and a name of only spaces still counts as empty; Continue
        // enables only once letters are added.
        node("Continue").assertIsNotEnabled()
        type("   ")
        node("Continue").assertIsNotEnabled()
        type("Ravi")
        node("Continue").assertIsEnabled()
        // Tapping the current date text opens the platform DatePickerDialog, fetched below as the
        // latest dialog shown.
        click("09/05/1992")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // Calendar months are zero-based, hence the MAY constant; the positive button commits
            // the date.
            updateDate(1992, Calendar.MAY, 9)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        click("Continue")
        await("UserAgreementAcceptance")
        // The API stores the birth date as yyyy-MM-dd in ASCII digits, here 1992-05-09, whatever
        // the default locale is.
        assertEquals("1992-05-09", runBlocking { AuthRepository.get(app).getProfiles() }.profiles.single().dateOfBirth)
    }

    companion object {
        /**
         * Every test uses the same BackendStub.shared, so each test uses its own phone numbers to
         * keep accounts apart.
         */
        lateinit var backend: BackendStub

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend = BackendStub.shared
        }
    }
}
