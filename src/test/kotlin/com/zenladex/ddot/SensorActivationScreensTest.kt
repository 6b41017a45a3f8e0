/*
 * Robolectric tests of the sensor activation screens and of D3 password storage. A small nav graph
 * holds EnterSNScreen, QRScannerScreen and an empty ConnectD3 destination. This lets a test check
 * where a typed serial or a scanned payload leads: ConnectD3 with its factory-code argument at 0,
 * and SensorStatusStore holding the parsed serial and factory code. Camera and barcode classes are
 * shadowed so that QrCameraStandIn.show can hand a payload to the scanner. The last test checks
 * D3SecretCrypto's encrypt and decrypt round trip and that D3PasswordStore ignores letter case in
 * the device address.
 */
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
import com.zenladex.ddot.glucose.withComposeHost
import com.zenladex.ddot.stubs.camera.QrCameraStandIn
import com.zenladex.ddot.stubs.camera.ShadowBarcodeScanning
import com.zenladex.ddot.stubs.camera.ShadowCameraProviderCompanion
import com.zenladex.ddot.stubs.camera.ShadowImageAnalysis
import com.zenladex.ddot.stubs.camera.ShadowInputImage
import com.zenladex.ddot.stubs.camera.ShadowProcessCameraProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(
    application = Application::class,
    shadows = [ShadowCameraProviderCompanion::class, ShadowProcessCameraProvider::class, ShadowImageAnalysis::class, ShadowBarcodeScanning::class, ShadowInputImage::class],
    instrumentedPackages = [QrCameraStandIn.CAMERA_PACKAGES, QrCameraStandIn.DETECTOR_PACKAGES],
)
class SensorActivationScreensTest {
    private val compose = createComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val rules = withComposeHost(compose)

    /** The app's activation routes, with ConnectD3 as the graph declares it. */
    private fun showActivationFlow(start: String): NavHostController {
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            // Starts at an empty ActivateSensor destination and navigates to the requested start
            // afterwards, so there is always an entry below the screen under test.
            NavHost(nav, startDestination = "ActivateSensor") {
                composable("ActivateSensor") {}
                composable("EnterSN") { EnterSNScreen(nav) }
                composable("QRScanner") { QRScannerScreen(nav) }
                // Declared with the same default of 0, so the argument reads 0 whenever the
                // screens navigate without setting it.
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
    fun serialTypedOnEnterSnLeadsToConnectD3WithTheSensorToPair() {
        // A scan whose pairing never finished; the serial typed now replaces it.
        SensorStatusStore.get(app).beginExplicitSensorSwitch(null, "(21)QQ1234-0000(91)0001")
        val nav = showActivationFlow("EnterSN")
        // Lowercase input with a space inside; the store below holds it upper-cased with a dash.
        compose.onNodeWithText("Serial number").performTextInput("b8q7480 7be2")
        compose.onNodeWithText("Factory code").performTextInput("1150")
        compose.onNodeWithText("Continue").performClick()
        compose.waitUntil(5_000) { nav.currentDestination?.route == ConnectD3Routes.routePattern }
        // EnterSN is not left on the stack: ActivateSensor sits directly below ConnectD3.
        assertAtConnectD3(nav, below = "ActivateSensor")

        val store = SensorStatusStore.get(app)
        // The typed serial and factory code replace those of the unfinished scan set up above.
        assertEquals("B8Q7480-7BE2" to 1150, store.serialNumber to store.factoryCode)
        // A typed entry leaves a guided activation pending.
        assertTrue(store.isGuidedActivationPending)
    }

    @Test
    fun payloadShownToTheScannerLeadsToConnectD3() {
        // Granted before the screen is shown, so the scanner can open the camera rather than ask.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val nav = showActivationFlow("QRScanner")
        compose.waitForIdle()
        // The serial comes from the part after (21) and the factory code from the part after (91);
        // the raw payload is stored as well.
        QrCameraStandIn.show("(01)08901234567890(21)QX5521-0A1B(91)2468")
        compose.waitForIdle()
        compose.waitUntil(5_000) { nav.currentDestination?.route == ConnectD3Routes.routePattern }
        // Unlike the typed path, QRScanner remains directly below ConnectD3.
        assertAtConnectD3(nav, below = "QRScanner")
        val store = SensorStatusStore.get(app)
        assertEquals("QX5521-0A1B" to 2468, store.serialNumber to store.factoryCode)
        assertEquals("(01)08901234567890(21)QX5521-0A1B(91)2468", store.lastQrPayload)
    }

    @Test
    fun passwordIsEncryptedOnThePhone() {
        val crypto = D3SecretCrypto.get(app)
        val sealed = crypto.encryptToBase64("0473")
        // Two encryptions of the same text differ, so each call adds something random, yet both
        // decrypt to the same text.
        assertNotEquals(sealed, crypto.encryptToBase64("0473"))
        assertEquals("0473", crypto.decryptFromBase64(sealed))
        // Changing the last four Base64 characters makes decryption return null rather than throw
        // or give other text.
        assertNull(crypto.decryptFromBase64(sealed.dropLast(4) + "AAAA"))

        D3PasswordStore.get(app).savePassword("AA:BB:CC:00:00:02", "0473")
        // Saved with an upper-case address and loaded with a lower-case one, so lookup ignores
        // letter case.
        assertEquals("0473", D3PasswordStore.get(app).loadPassword("aa:bb:cc:00:00:02"))
    }
}
