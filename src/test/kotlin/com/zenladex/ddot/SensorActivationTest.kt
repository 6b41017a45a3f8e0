package com.zenladex.ddot

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.zenladex.ddot.api.ApiClient
import com.zenladex.ddot.api.AuthRepository
import com.zenladex.ddot.api.DeviceActivationRepository
import com.zenladex.ddot.api.NetworkModule
import com.zenladex.ddot.glucose.withComposeHost
import com.zenladex.ddot.stubs.backend.BackendStub
import com.zenladex.ddot.stubs.camera.QrCameraStandIn
import com.zenladex.ddot.stubs.camera.ShadowBarcodeScanning
import com.zenladex.ddot.stubs.camera.ShadowCameraProviderCompanion
import com.zenladex.ddot.stubs.camera.ShadowImageAnalysis
import com.zenladex.ddot.stubs.camera.ShadowInputImage
import com.zenladex.ddot.stubs.camera.ShadowProcessCameraProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
@Config(
    application = Application::class,
    shadows = [ShadowCameraProviderCompanion::class, ShadowProcessCameraProvider::class, ShadowImageAnalysis::class, ShadowBarcodeScanning::class, ShadowInputImage::class],
    instrumentedPackages = [QrCameraStandIn.CAMERA_PACKAGES, QrCameraStandIn.DETECTOR_PACKAGES],
)
class SensorActivationTest {
    private val compose = createComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val rules = withComposeHost(compose)
    private val backend get() = BackendStub.shared

    @Before
    fun signIn() = runBlocking {
        backend
        NetworkModule.initialize(app)
        val auth = AuthRepository.get(app)
        if (!auth.isAuthenticated()) {
            auth.sendOtp("+91", "9876500007")
            auth.verifyOtp("+91", "9876500007", backend.otpFor("+91", "9876500007")!!)
        }
    }

    /** The app's activation routes, with ConnectD3 as the graph declares it. */
    private fun showActivationFlow(start: String): NavHostController {
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "ActivateSensor") {
                composable("ActivateSensor") {}
                composable("EnterSN") { EnterSNScreen(nav) }
                composable("QRScanner") { QRScannerScreen(nav) }
                composable(
                    ConnectD3Routes.routePattern,
                    listOf(navArgument(ConnectD3Routes.requireFactoryCodeBeforeConnectArg) { type = NavType.IntType; defaultValue = 0 }),
                ) {}
            }
        }
        compose.runOnIdle { nav.navigate(start) }
        return nav
    }

    private fun assertAtConnectD3(nav: NavHostController, below: String) = compose.runOnIdle {
        assertEquals(ConnectD3Routes.routePattern, nav.currentDestination?.route)
        assertEquals(0, nav.currentBackStackEntry?.arguments?.getInt(ConnectD3Routes.requireFactoryCodeBeforeConnectArg))
        assertEquals(below, nav.previousBackStackEntry?.destination?.route)
    }

    @Test
    fun serialTypedOnEnterSnLeadsToConnectD3AndTheSensorIsActivatedOnTheBackend() {
        // A scan whose pairing never finished; the serial typed now replaces it.
        SensorStatusStore.get(app).beginExplicitSensorSwitch(null, "(21)QQ1234-0000(91)0001")
        val nav = showActivationFlow("EnterSN")
        compose.onNodeWithText("Serial number").performTextInput("b8q7480 7be2")
        compose.onNodeWithText("Factory code").performTextInput("1150")
        compose.onNodeWithText("Continue").performClick()
        compose.waitUntil(5_000) { nav.currentDestination?.route == ConnectD3Routes.routePattern }
        assertAtConnectD3(nav, below = "ActivateSensor")

        // Once ConnectD3 reaches the sensor over BLE, its session runs this flow on the entered serial.
        val store = SensorStatusStore.get(app)
        assertEquals("B8Q7480-7BE2", store.serialNumber)
        assertEquals(1150, store.factoryCode)
        val outcome = runBlocking {
            D3NewSensorActivationFlow(DeviceActivationRepository.get(app), store)
                .activateBackendBindIdentityAndProvisionPassword(store.serialNumber!!, "AA:BB:CC:00:00:01")
        } as NewSensorActivationOutcome.ReadyForFeatureRead
        assertEquals(outcome.canonicalDeviceId, store.deviceId)
        assertTrue(outcome.provisionedPassword!!.matches(Regex("\\d{4}")))
        val device = runBlocking {
            ApiClient.deviceService.listDevices(AuthRepository.get(app).getPrimaryProfileId()!!, true).devices
        }.single { it.deviceId == outcome.canonicalDeviceId }
        assertEquals("B8Q7480-7BE2" to "AA:BB:CC:00:00:01", device.serialNumber to device.bleIdentifier)
        assertEquals("WARMUP", device.latestSession?.status)
    }

    @Test
    fun payloadShownToTheScannerLeadsToConnectD3() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val nav = showActivationFlow("QRScanner")
        compose.waitForIdle()
        QrCameraStandIn.show("(01)08901234567890(21)QX5521-0A1B(91)2468")
        compose.waitForIdle()
        compose.waitUntil(5_000) { nav.currentDestination?.route == ConnectD3Routes.routePattern }
        assertAtConnectD3(nav, below = "QRScanner")
        val store = SensorStatusStore.get(app)
        assertEquals("QX5521-0A1B" to 2468, store.serialNumber to store.factoryCode)
        assertEquals("(01)08901234567890(21)QX5521-0A1B(91)2468", store.lastQrPayload)
    }

    @Test
    fun activationBySerialIsStoredReusedAndRefusedWithoutAStoreChange() = runBlocking {
        val repository = DeviceActivationRepository.get(app)
        val store = SensorStatusStore.get(app)
        val first = repository.activateWithSerialNumber("ZZ9001-00AA")
        assertEquals("WARMUP", first.status)
        assertEquals(first.deviceId to first.sessionId, store.deviceId to store.sessionId)
        assertEquals(3600.0, first.warmupRemainingSeconds!!.toDouble(), 5.0)

        // The same sensor again binds its live session instead of activating a second one.
        val again = repository.activateWithSerialNumber("ZZ9001-00AA")
        assertEquals(first.deviceId to first.sessionId, again.deviceId to again.sessionId)

        val refused = runCatching { repository.activateWithSerialNumber("") }.exceptionOrNull()
        assertEquals(400, (refused as HttpException).code())
        assertEquals(first.deviceId to first.sessionId, store.deviceId to store.sessionId)
    }

    @Test
    fun theActivatedSensorIsRemovedOnTheBackendAndForgottenHere() = runBlocking {
        val deviceId = DeviceActivationRepository.get(app).activateWithSerialNumber("ZZ9003-00CC").deviceId!!
        val coordinator = SensorUnpairCoordinator.get(app)
        val removable = coordinator.resolveRemovableSensor()!!
        assertEquals(deviceId, removable.deviceId)
        assertTrue(coordinator.unpairSensor(removable).isSuccess)
        val device = ApiClient.deviceService.getDevice(deviceId, true)
        assertEquals(true to "CANCELLED", device.isUnpaired to device.latestSession?.status)
        assertNull(SensorStatusStore.get(app).deviceId)
    }

    @Test
    fun passwordIsEncryptedOnThePhoneAndInTheBackendBackup() = runBlocking {
        val crypto = D3SecretCrypto.get(app)
        val sealed = crypto.encryptToBase64("0473")
        assertNotEquals(sealed, crypto.encryptToBase64("0473"))
        assertEquals("0473", crypto.decryptFromBase64(sealed))
        assertNull(crypto.decryptFromBase64(sealed.dropLast(4) + "AAAA"))

        D3PasswordStore.get(app).savePassword("AA:BB:CC:00:00:02", "0473")
        assertEquals("0473", D3PasswordStore.get(app).loadPassword("aa:bb:cc:00:00:02"))

        val repository = DeviceActivationRepository.get(app)
        val deviceId = repository.activateWithSerialNumber("ZZ9002-00BB").deviceId!!
        assertEquals(DeviceActivationRepository.RestorePasswordResult.MissingBackup, repository.restorePasswordDetailed(deviceId))
        assertTrue(repository.backupPassword(deviceId, "0473"))
        val backedUp = backend.db.rows("devices").single { it.get("id").asString == deviceId }
        assertNotEquals("0473", backedUp.getAsJsonObject("_secret").get("encrypted_secret").asString)
        assertEquals(DeviceActivationRepository.RestorePasswordResult.Success("0473"), repository.restorePasswordDetailed(deviceId))
    }
}
