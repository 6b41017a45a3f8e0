package com.zenladex.ddot

import android.Manifest
import android.app.Application
import android.os.Looper
import com.zenladex.ddot.api.AuthSessionStore
import com.zenladex.ddot.api.NetworkModule
import com.zenladex.ddot.api.models.SendOtpRequest
import com.zenladex.ddot.api.models.VerifyOtpRequest
import com.zenladex.ddot.api.services.AuthApiService
import com.zenladex.ddot.stubs.backend.BackendStub
import com.zenladex.ddot.stubs.sensor.D3SensorStandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class D3BleSessionManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val backend = BackendStub.shared
    /**
     * The factory code here matches the one stored at setup before connecting.
     */
    private val sensor = D3SensorStandIn("C0:FF:EE:00:00:08", "DX-20260808", factoryCode = 4321)

    @Before
    fun signInAndSwitchOnBluetooth() = runBlocking {
        // The network module is set up before any Retrofit service is created.
        NetworkModule.initialize(context)
        val auth = NetworkModule.authRetrofit.create(AuthApiService::class.java)
        auth.sendOtp(SendOtpRequest("+91", "9000000808"))
        // The OTP is read back from the backend stub, and the verified session is saved so that
        // later calls send it.
        AuthSessionStore.get(context).saveAuthSession(
            auth.verifyOtp(VerifyOtpRequest("+91", "9000000808", backend.otpFor("+91", "9000000808")!!, null)),
        )
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        sensor.attach(context)
    }

    @Test
    fun pairsStreamsAndUploadsThenReconnectsAfterADropAndRefusesAWrongPassword() {
        // What activation (ScanQR / EnterSN) leaves behind: the sensor's serial and factory code.
        SensorStatusStore.get(context).beginExplicitSensorSwitch(sensor.serialNumber)
        SensorStatusStore.get(context).storeFactoryCode(4321)
        // This reading is taken before connecting, so it comes back as history. In the assertions,
        // a measure of 50 gives 90 mg/dL, 55 gives 99 and 60 gives 108.
        sensor.measure(50)
        val manager = D3BleSessionManager.get(context)
        manager.connect(sensor.address, sensor.serialNumber)
        // The backend provisions the password, the app sets it on the sensor, verifies and
        // activates; the reading taken before the connection comes back as history.
        awaitUntil("history uploaded") { uploaded().contains(90) }
        // The password the app saved for this address must equal the one it set on the sensor.
        assertEquals(sensor.password, D3PasswordStore.get(context).loadPassword(sensor.address))
        sensor.measure(55)
        awaitUntil("new reading uploaded") { uploaded().contains(99) }
        // Both readings are held in memory. The list is sorted because its order is not asserted.
        assertEquals(listOf(90, 99), D3SyncManager.get(context).recentReadingsSnapshot().map { it.glucoseMgdl }.sorted())

        // The link drops: the app reconnects by itself and verifies its saved password again.
        sensor.dropLink()
        sensor.measure(60)
        // A reading after the drop is uploaded only if the reconnect and re-verification
        // succeeded.
        awaitUntil("reading after reconnect uploaded") { uploaded().contains(108) }

        // A sensor whose password no longer matches refuses verification: re-pair required.
        sensor.password = "0042"
        sensor.dropLink()
        // The saved password no longer matches, so verification fails and the session stops at
        // re-pair rather than retrying.
        awaitUntil("re-pair required") { manager.session.value.handshakeStep == "Re-pair required" }
        assertEquals("Sensor password backup missing. Re-pair required.", manager.session.value.errorMessage)
    }

    private fun uploaded() = backend.db.rows("readings").map { it.get("glucose_mgdl").asInt }

    /**
     * Makes up to 1500 rounds. Each round moves the main looper 100 ms forward, which is 150
     * seconds of looper time in total, and sleeps 5 ms of real time, because the backend stub
     * answers on its own threads.
     */
    private fun awaitUntil(what: String, condition: () -> Boolean) {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(5)
        }
        fail("timed out waiting for $what")
    }
}
