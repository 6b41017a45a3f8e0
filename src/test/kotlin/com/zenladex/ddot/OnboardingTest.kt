package com.zenladex.ddot

import android.app.Application
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.zenladex.ddot.api.AuthRepository
import com.zenladex.ddot.api.NetworkModule
import com.zenladex.ddot.glucose.withComposeHost
import com.zenladex.ddot.stubs.backend.BackendStub
import com.zenladex.ddot.stubs.push.FirebaseMessagingStandIn
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Onboarding and the account against the backend stand-in. Until MainActivity and AppNavGraph
 * compile, the screens are composed in a NavHost built here with AppNavGraph's routes; the Profile
 * tab stands at "Home", where HomeScreen shows it.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(
    application = Application::class, qualifiers = "w411dp-h891dp",
    shadows = [FirebaseMessagingStandIn::class], instrumentedPackages = ["com.google.firebase.messaging"]
)
class OnboardingTest {
    // The screens' coroutines resume on the test thread as the clock moves, as they resume on the
    // main thread in the app (the default dispatcher would resume them on OkHttp's threads).
    private val compose = createComposeRule(StandardTestDispatcher())
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val backend = BackendStub.shared
    private lateinit var nav: NavHostController

    @get:Rule
    val rules = withComposeHost(compose)

    @Before
    fun start() {
        NetworkModule.initialize(app)
        runBlocking { AuthRepository.get(app).logout() }
    }

    private fun show(start: String) = compose.setContent {
        nav = rememberNavController()
        val prefs = DdotPrefs(LocalContext.current)
        val repo = AuthRepository.get(LocalContext.current)
        NavHost(nav, start) {
            composable("LanguageSelection") { LanguageSelectionScreen(nav, prefs) }
            composable("Welcome") { WelcomeScreen(nav, prefs) }
            composable("PhoneLogin") { PhoneLoginScreen(nav) }
            composable(
                "OTPVerification/{countryCode}/{phoneNumber}",
                listOf(navArgument("countryCode") { type = NavType.StringType }, navArgument("phoneNumber") { type = NavType.StringType })
            ) { OtpVerificationScreen(nav, it.arguments?.getString("phoneNumber").orEmpty(), it.arguments?.getString("countryCode").orEmpty()) }
            composable("PersonalDetails") { PersonalDetailsScreen(nav) }
            composable("UserAgreementAcceptance") {
                LegalDocumentScreen(LegalDocumentKind.UserAgreement, nav, true, { nav.navigate("PrivacyPolicyAcceptance") })
            }
            composable("PrivacyPolicyAcceptance") {
                LegalDocumentScreen(LegalDocumentKind.PrivacyPolicy, nav, true, {
                    MainScope().launch { repo.markWelcomeCompleted(); nav.navigate("Home") { popUpTo("Welcome") { inclusive = true } } }
                })
            }
            composable("Home") { ProfileScreenHost(nav) }
            composable("PersonalSettings") { PersonalSettingsScreen(nav) }
            composable("LanguageSettings") { LanguageSettingsScreen(nav) }
        }
    }

    private fun route() = nav.currentDestination?.route

    private fun settle() = compose.mainClock.advanceTimeBy(300)

    private fun await(route: String) = compose.waitUntil(5_000) { settle(); route() == route }

    private fun awaitText(text: String) =
        compose.waitUntil(5_000) { settle(); compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun node(text: String) = settle().let { compose.onNodeWithText(text) }

    private fun click(text: String) = node(text).performClick()

    private fun scrollAndClick(text: String) = node(text).performScrollTo().performClick()

    private fun enterPhone(phone: String) {
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(phone)
    }

    /** Clears the six digit boxes, then types the code into them. */
    private fun enterOtp(code: String) {
        (5 downTo 0).forEach { compose.onAllNodes(hasSetTextAction())[it].performTextReplacement("") }
        code.forEachIndexed { i, digit -> compose.onAllNodes(hasSetTextAction())[i].performTextReplacement("$digit") }
    }

    @Test
    fun firstRunSignsInSavesDetailsAcceptsTheAgreementAndLogsOut() {
        val prefs = DdotPrefs(app)
        show("LanguageSelection")
        click("తెలుగు")
        click("Continue")
        await("Welcome")
        assertEquals(LanguageOption.Telugu, runBlocking { prefs.getSelectedLanguageSync() })

        click("Log in or sign up")
        enterPhone("9876500001")
        click("Get OTP")
        await("OTPVerification/{countryCode}/{phoneNumber}")
        enterOtp(backend.otpFor("+91", "9876500001")!!)
        await("PersonalDetails")

        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Asha Rao")
        click("Female")
        click("Continue")
        await("UserAgreementAcceptance")
        click("I have read and agree to the User Agreement")
        click("I Agree")
        await("PrivacyPolicyAcceptance")
        click("I have read and agree to the Privacy Policy")
        click("I Agree")
        await("Home")
        assertTrue(LegalAcceptanceStore(app).hasAcceptedAllRequired)
        assertTrue(runBlocking { prefs.hasCompletedWelcome.first() })
        awaitText("Asha Rao")

        // The details are edited from the Profile tab and saved to the backend.
        scrollAndClick("Personal settings")
        await("PersonalSettings")
        awaitText("Asha Rao")
        node("City").performTextInput("Pune")
        click("Save")
        await("Home")
        awaitText("Female, Pune")

        scrollAndClick("Language")
        await("LanguageSettings")
        click("Hindi")
        click("Continue")
        await("Home")
        assertEquals(LanguageOption.Hindi, runBlocking { prefs.getSelectedLanguageSync() })

        scrollAndClick("Log out")
        await("Welcome")
        assertFalse(AuthRepository.get(app).isAuthenticated())
        assertFalse(runBlocking { prefs.hasCompletedWelcome.first() })
    }

    @Test
    fun phoneNeedsTenDigitsAndTheBackendRefusesAWrongOrUsedCode() {
        show("PhoneLogin")
        enterPhone("98765")
        node("Get OTP").assertIsNotEnabled()
        enterPhone("00002")
        node("Get OTP").assertIsEnabled().performClick()
        await("OTPVerification/{countryCode}/{phoneNumber}")

        val code = backend.otpFor("+91", "9876500002")!!
        enterOtp(if (code == "111111") "222222" else "111111")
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
        show("PersonalDetails")
        click("Male")
        node("Continue").assertIsNotEnabled()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("   ")
        node("Continue").assertIsNotEnabled()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Ravi")
        node("Continue").assertIsEnabled()
    }
}
