/*
 * Builds the app's navigation graph by registering each screen under a string route through
 * appComposable, with typed arguments and a safe-area mode for some routes. The class is itself a
 * function of NavGraphBuilder, so an instance can be passed wherever a graph-building lambda is
 * expected. It holds the shared NavHostController, the preferences object, a coroutine scope and
 * the auth repository. Screens reach one another by navigating to these exact route strings, so
 * renaming a route here also requires changing every navigate call that targets it. The acceptance
 * flow chains two legal screens and then persists onboarding completion before moving to Home.
 */
package com.zenladex.ddot

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument

import com.zenladex.ddot.api.AuthRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Registers every destination of the app's navigation graph. */
internal class AppNavGraph(
    private val navController: NavHostController,
    private val prefs: DdotPrefs,
    private val navigationScope: CoroutineScope,
    private val authRepository: AuthRepository
) : (NavGraphBuilder) -> Unit {

    /**
     * Runs with navHost as receiver, so each appComposable call adds one destination to the
     * builder. The order of registration does not decide which screen is shown first.
     */
    override fun invoke(navHost: NavGraphBuilder) {
    with(navHost) {
    appComposable(route = "LanguageSelection") { LanguageSelectionScreen(navController, prefs = prefs) }
    appComposable(route = "Welcome") { WelcomeScreen(navController, prefs = prefs) }
    appComposable(route = "PhoneLogin") { PhoneLoginScreen(navController = navController) }
    // Both path segments are required to match the route. If the bundle lacks a value, orEmpty
    // passes an empty string rather than null to the screen.
    appComposable(
        route = "OTPVerification/{countryCode}/{phoneNumber}",
        arguments = listOf(
            navArgument(name = "countryCode") { type = NavType.StringType },
            navArgument(name = "phoneNumber") { type = NavType.StringType }
        ),
        content = { backStack -> OtpVerificationScreen(
            navController = navController,
            phoneNumber = backStack.arguments?.getString("phoneNumber").orEmpty(),
            countryCode = backStack.arguments?.getString("countryCode").orEmpty()
        ) }
    )
    appComposable(route = "PersonalDetails") { PersonalDetailsScreen(navController = navController) }
    appComposable(route = "TermsAndConditions") { TermsAndConditionsScreen(navController = navController) }
    // The same LegalDocumentScreen serves read-only viewing here and, further down, the acceptance
    // step, which is selected by requiresAcceptance.
    appComposable(route = "UserAgreement") { LegalDocumentScreen(LegalDocumentKind.UserAgreement, navController = navController) }
    appComposable(route = "PrivacyPolicy") { LegalDocumentScreen(LegalDocumentKind.PrivacyPolicy, navController = navController) }
    // First acceptance step. Agreeing pushes PrivacyPolicyAcceptance, so the user agreement stays
    // on the back stack beneath it.
    appComposable(route = "UserAgreementAcceptance") { LegalDocumentScreen(
        LegalDocumentKind.UserAgreement,
        navController = navController,
        requiresAcceptance = true,
        onAgreed = { navController.navigate("PrivacyPolicyAcceptance") }
    ) }
    // Final acceptance step. Its onAgreed runs in navigationScope rather than a composition-bound
    // scope, so the work is not tied to this screen's composition.
    appComposable(route = "PrivacyPolicyAcceptance") { LegalDocumentScreen(
        LegalDocumentKind.PrivacyPolicy,
        navController = navController,
        requiresAcceptance = true,
        onAgreed = {
            navigationScope.launch {
                // Completion is recorded before navigating. If this call throws, the coroutine
                // stops and the navigate line below never runs.
                authRepository.markWelcomeCompleted()
                // Pops everything up to and including Welcome, so pressing Back from Home does not
                // return to the onboarding or legal screens.
                navController.navigate("Home") { popUpTo("Welcome") { inclusive = true } }
            }
        }
    ) }
    // Routes that omit safeArea use appComposable's default mode, while TopOnly and None are set
    // explicitly for full-bleed or custom layouts such as this one.
    appComposable(route = "WatchVideo", safeArea = SafeAreaMode.TopOnly) { WatchVideoScreen(navController, prefs = prefs) }
    appComposable(route = "ActivateSensor", safeArea = SafeAreaMode.TopOnly) { ActivateSensorScreen(navController) }
    // The flag is an optional query argument, so both "ConnectD3" and
    // "ConnectD3?requireFactoryCodeBeforeConnect=1" match this destination.
    appComposable(
        route = "ConnectD3?requireFactoryCodeBeforeConnect={requireFactoryCodeBeforeConnect}",
        arguments = listOf(
            navArgument(name = "requireFactoryCodeBeforeConnect") {
                type = NavType.IntType
                // With the default of 0, a plain "ConnectD3" yields false, because only the exact
                // value 1 turns the screen's flag on, and any other integer such as 2 also gives
                // false.
                defaultValue = 0
            }
        ),
        content = { entry ->
            ConnectD3Screen(navController, entry.arguments?.getInt("requireFactoryCodeBeforeConnect") == 1)
        }
    )
    appComposable(route = "ScanQR", safeArea = SafeAreaMode.TopOnly) { ScanQRScreen(navController = navController) }
    appComposable(route = "EnterSN") { EnterSNScreen(navController) }
    appComposable(route = "QRScanner", safeArea = SafeAreaMode.None) { QRScannerScreen(navController) }
    appComposable(route = "Home", safeArea = SafeAreaMode.None) { HomeScreen(navController) }
    appComposable(route = "DoctorsList") { DoctorsListScreen(navController) }
    // The route pattern comes from DoctorRoutes, so the doctorId name declared here must match the
    // placeholder in that pattern. The back-stack entry is discarded and the screen receives only
    // the controller.
    appComposable(
        route = DoctorRoutes.doctorDetailsPattern,
        arguments = listOf(
            navArgument(name = "doctorId") { type = NavType.StringType }
        ),
        content = { _ -> DoctorDetailsScreen(navController) }
    )
    // dayIndex and timeIndex are IntType, so the navigation library parses those path segments as
    // integers. The entry is again not read in this lambda.
    appComposable(
        route = DoctorRoutes.confirmBookingPattern,
        arguments = listOf(
            navArgument(name = "doctorId") { type = NavType.StringType },
            navArgument(name = "dayIndex") { type = NavType.IntType },
            navArgument(name = "timeIndex") { type = NavType.IntType }
        ),
        content = { _ -> ConfirmBookingScreen(navController) }
    )
    appComposable(route = "ShareProfileFlow") { ShareProfileFlowScreen(navController) }
    appComposable(route = "ContactsPage") { ContactsPageScreen(navController) }
    appComposable(route = "AlertSettings") { AlertSettingsScreen(navController) }
    appComposable(route = "PersonalSettings") { PersonalSettingsScreen(navController) }
    appComposable(route = "LanguageSettings") { LanguageSettingsScreen(navController) }
    appComposable(route = "SharedWith") { SharedWithScreen(navController) }
    appComposable(route = "IncomingShares") { IncomingSharesScreen(navController) }
    appComposable(route = "Notifications") { NotificationsScreen(navController) }
    appComposable(route = "SystemPermissions") { SystemPermissionsScreen(navController) }
    appComposable(route = "HelpCenter") { HelpCenterScreen(navController) }
    appComposable(route = "ContactUs") { ContactUsScreen(navController) }
    appComposable(route = "SelectProfileModal") { SelectProfileModalScreen(navController) }
    appComposable(route = "EnterBGManual") { EnterBGManualScreen(navController) }
    appComposable(route = "EnterBMI") { EnterBmiScreen(navController) }
    appComposable(route = "EnterBP") { EnterBpScreen(navController) }
    appComposable(route = "EnterDiet") { EnterDietScreen(navController) }
    appComposable(route = "EnterExercise") { EnterExerciseScreen(navController) }
    appComposable(route = "Medications", safeArea = SafeAreaMode.TopOnly) { MedicationsScreen(navController) }
    appComposable(route = "AddMedication") { AddMedicationScreen(navController) }
    appComposable(route = "GlucoseReadings") { ProfileGlucoseReadingsScreen(navController) }
    appComposable(route = "Sensor14DayReport") { Sensor14DayReportScreen(navController) }
    appComposable(route = "AIReports", safeArea = SafeAreaMode.None) { AIReportsScreen(navController) }
    appComposable(route = "BloodDonorsPage", safeArea = SafeAreaMode.None) { BloodDonorsPageScreen(navController) }
    appComposable(route = "SubscriptionPackages") { SubscriptionPackagesScreen(navController) }
    appComposable(route = "MyPackages", safeArea = SafeAreaMode.None) { MyPackagesScreen(navController) }
    appComposable(route = "WellnessPage", safeArea = SafeAreaMode.None) { WellnessPageScreen(navController) }
    // The log screens from here to InsulinLogs share the TopOnly safe-area mode, and each takes
    // only the controller.
    appComposable(route = "UrineLogs", safeArea = SafeAreaMode.TopOnly) { UrineLogsScreen(navController) }
    appComposable(route = "BowelLogs", safeArea = SafeAreaMode.TopOnly) { BowelLogsScreen(navController) }
    appComposable(route = "DietLogs", safeArea = SafeAreaMode.TopOnly) { DietLogsScreen(navController) }
    appComposable(route = "ActivityLogs", safeArea = SafeAreaMode.TopOnly) { ActivityLogsScreen(navController) }
    appComposable(route = "BloodPressureLogs", safeArea = SafeAreaMode.TopOnly) { BloodPressureLogsScreen(navController) }
    appComposable(route = "SleepLogs", safeArea = SafeAreaMode.TopOnly) { SleepLogsScreen(navController) }
    appComposable(route = "BmiLogs", safeArea = SafeAreaMode.TopOnly) { BmiLogsScreen(navController) }
    appComposable(route = "SymptomsLogs", safeArea = SafeAreaMode.TopOnly) { SymptomsLogsScreen(navController) }
    appComposable(route = "MoodLogs", safeArea = SafeAreaMode.TopOnly) { MoodLogsScreen(navController) }
    appComposable(route = "RecoveryLogs", safeArea = SafeAreaMode.TopOnly) { RecoveryLogsScreen(navController) }
    appComposable(route = "InsulinLogs", safeArea = SafeAreaMode.TopOnly) { InsulinLogsScreen(navController) }
    // The route name and the composable differ, as ClassicHomePage renders
    // ClassicHomePreviewScreen.
    appComposable(route = "ClassicHomePage", safeArea = SafeAreaMode.None) { ClassicHomePreviewScreen(navController) }
    appComposable(route = "SyncSteps") { SyncStepsScreen(navController) }
    // shareId is passed through as a nullable string without orEmpty, unlike the OTP route. When
    // displayName is absent from the bundle, the shareId value is shown in its place, so a bundle
    // holding only shareId "abc" gives displayName "abc".
    appComposable(
        route = "shared_profile_home/{shareId}/{displayName}",
        arguments = listOf(
            navArgument(name = "shareId") { type = NavType.StringType },
            navArgument(name = "displayName") { type = NavType.StringType }
        ),
        content = { backStack ->
            SharedProfileHomeScreen(
                shareId = backStack.arguments?.getString("shareId"),
                displayName = backStack.arguments?.getString("displayName")
                    ?: backStack.arguments?.getString("shareId"),
                navController = navController
            )
        }
    )
    }
}
}
