package com.zenladex.ddot.glucose

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.zenladex.ddot.D3BleSessionManager
import com.zenladex.ddot.D3DebugExportManager
import com.zenladex.ddot.D3GuidedEntryCoordinator
import com.zenladex.ddot.D3PasswordStore
import com.zenladex.ddot.D3SecretCrypto
import com.zenladex.ddot.D3SensorInventoryStore
import com.zenladex.ddot.D3SyncManager
import com.zenladex.ddot.DdotPrefs
import com.zenladex.ddot.GlucoseAlertManager
import com.zenladex.ddot.GlucoseLiveActivityManager
import com.zenladex.ddot.HealthConnectStepsManager
import com.zenladex.ddot.SensorStatusStore
import com.zenladex.ddot.SensorUnpairCoordinator
import com.zenladex.ddot.api.AlertSettingsRepository
import com.zenladex.ddot.api.AlertSettingsStore
import com.zenladex.ddot.api.AuthRepository
import com.zenladex.ddot.api.AuthSessionStore
import com.zenladex.ddot.api.CgmPackageRepository
import com.zenladex.ddot.api.DeviceActivationRepository
import com.zenladex.ddot.api.DeviceRepository
import com.zenladex.ddot.api.GlucoseRepository
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.NotificationsRepository
import com.zenladex.ddot.api.NutritionRepository
import com.zenladex.ddot.api.ShareRepository
import com.zenladex.ddot.api.MedicalRecordsRepository
import com.zenladex.ddot.api.local.GlucoseReadingsSqlCache
import com.zenladex.ddot.logging.D3DiagnosticLogger
import com.zenladex.ddot.logging.D3LogStore
import java.lang.reflect.Modifier
import com.zenladex.ddot.api.NetworkModule
import com.zenladex.ddot.stubs.backend.BackendStub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * A compose rule whose effects run on the main thread, as in the app: with the test's own
 * dispatcher, a coroutine resumed by a network reply goes on in OkHttp's thread.
 */
@OptIn(ExperimentalTestApi::class)
fun mainThreadComposeRule(): ComposeContentTestRule = createComposeRule(Dispatchers.Main)

/**
 * The app's singletons keep the Application of the test that made them, and Robolectric gives each
 * test a new one: forget them, as a new process would.
 */
fun forgetAppSingletons() = listOf(
    AuthRepository::class.java, AuthSessionStore::class.java, GlucoseRepository::class.java,
    AlertSettingsRepository::class.java, AlertSettingsStore::class.java, GlucoseReadingsSqlCache::class.java,
    GlucoseAlertManager::class.java, GlucoseLiveActivityManager::class.java, D3SyncManager::class.java,
    SensorStatusStore::class.java, DeviceRepository::class.java, HealthRepository::class.java,
    NutritionRepository::class.java, ShareRepository::class.java, NotificationsRepository::class.java,
    CgmPackageRepository::class.java, HealthConnectStepsManager::class.java,
    MedicalRecordsRepository::class.java, D3DebugExportManager::class.java, D3SensorInventoryStore::class.java,
    D3LogStore::class.java, D3DiagnosticLogger::class.java,
    DeviceActivationRepository::class.java, D3GuidedEntryCoordinator::class.java,
    SensorUnpairCoordinator::class.java, D3PasswordStore::class.java, D3SecretCrypto::class.java, D3BleSessionManager::class.java,
).forEach { type ->
    type.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == type }
        .forEach { it.isAccessible = true; it.set(null, null) }
}

/**
 * Forgets the app's singletons before the test, and registers the compose rule's host activity,
 * which comes from a library manifest that isn't merged here.
 */
fun withComposeHost(compose: ComposeContentTestRule): RuleChain = RuleChain.outerRule(TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            forgetAppSingletons()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            base.evaluate()
        }
    }
}).around(compose)

/**
 * Signs [phone] in on the backend stand-in through the app's AuthRepository, with the network set up
 * as the app's start does; gives the user's profile id.
 */
fun signIn(phone: String): String = runBlocking {
    val stub = BackendStub.shared
    NetworkModule.initialize(app)
    val auth = AuthRepository.get(app)
    auth.sendOtp("+91", phone)
    auth.verifyOtp("+91", phone, stub.otpFor("+91", phone)!!)
    auth.getProfiles().profiles.first().id
}

/** A user who chose the language and saw the welcome before, signed in as [phone]: the app starts on Home. */
fun signInReturningUser(phone: String): String {
    runBlocking {
        DdotPrefs(app).setHasSelectedLanguage(true)
        DdotPrefs(app).setHasCompletedWelcome(true)
    }
    return signIn(phone)
}
