package com.zenladex.ddot

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.zenladex.ddot.glucose.app
import com.zenladex.ddot.glucose.forgetAppSingletons
import com.zenladex.ddot.glucose.signInReturningUser
import com.zenladex.ddot.stubs.backend.BackendStub
import com.zenladex.ddot.stubs.push.FirebaseMessagingStandIn
import com.zenladex.ddot.stubs.sensor.D3SensorStandIn
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** JOBS 7-8 from the user's side: the serial typed on EnterSN, then ConnectD3 finds, pairs and streams the sensor. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp", shadows = [FirebaseMessagingStandIn::class], instrumentedPackages = ["com.google.firebase.messaging"])
class ConnectD3JobTest {
    @get:Rule
    val compose = createEmptyComposeRule(Dispatchers.Main)

    private val backend = BackendStub.shared
    private val sensor = D3SensorStandIn("C0:FF:EE:00:00:18", "B8Q7480-7BE2", factoryCode = 1150)

    @Test
    fun serialEnteredThenConnectD3PairsTheSensorInRangeAndItsReadingsReachHome() {
        forgetAppSingletons()
        signInReturningUser("9000001808")
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS)
        sensor.attach(app)
        sensor.measure(50)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntilAtLeastOneExists(hasText(app.getString(R.string.footer_home)), 10_000)
            scenario.onActivity { it.navControllerRef?.navigate("ActivateSensor") }
            compose.onNodeWithText("Enter SN Number").performScrollTo().performClick()
            compose.onNodeWithText("Serial number").performTextInput("b8q7480 7be2")
            compose.onNodeWithText("Factory code").performTextInput("1150")
            compose.onNodeWithText("Continue").performClick()

            // ConnectD3 scans; the sensor in range answers and the screen connects to it by itself.
            awaitUntil("a scan") { shadowOf(bluetooth.bluetoothLeScanner).activeScans.isNotEmpty() }
            sensor.advertise(app)
            // Paired (the backend's password set on the sensor), the screen hands over to Home,
            // whose sensor card shows the reading taken before the connection, uploaded as history.
            awaitUntil("Home's sensor card") { shows("Live from your sensor") && shows("Connected") && shows("90") }
            assertEquals(listOf(90 to true), uploaded())
            assertEquals(sensor.password, D3PasswordStore.get(app).loadPassword(sensor.address))
            // The link stays: each next reading is streamed live, uploaded, and a low one alerts.
            sensor.measure(30)
            sensor.measure(55)
            awaitUntil("the next readings uploaded") { uploaded() == listOf(90 to true, 54 to false, 99 to false) }
            assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1002))
        }
    }

    /** JOB 9: a debug build's switch by serial finds the sensor in range by its advertised name and pairs it before its first reading. */
    @Test
    fun debugSwitchBySerialFindsTheSensorInRangeAndPairsIt() {
        forgetAppSingletons()
        signInReturningUser("9000001809")
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        sensor.attach(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntilAtLeastOneExists(hasText(app.getString(R.string.footer_home)), 10_000)
            app.sendBroadcast(Intent(DebugSensorSwitchReceiver.ACTION_SWITCH_SENSOR).setPackage(app.packageName).putExtra("serial_number", "B8Q74807BE2"))
            awaitUntil("the reconnect scan") { shadowOf(bluetooth.bluetoothLeScanner).activeScans.isNotEmpty() }
            sensor.advertise(app)
            awaitUntil("the sensor paired and Home showing it") {
                shows("Connected") && sensor.password != null && sensor.password == D3PasswordStore.get(app).loadPassword(sensor.address)
            }
        }
    }

    private val bluetooth get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun uploaded() = backend.db.rows("readings").map { it.get("glucose_mgdl").asInt to it.get("is_history").asBoolean }

    private fun awaitUntil(what: String, condition: () -> Boolean) {
        repeat(1500) {
            // Compose draws its frames on the test's clock, the sensor and the session post on the looper's.
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            // The backend stand-in answers in real time.
            Thread.sleep(5)
        }
        fail("timed out waiting for $what")
    }
}
