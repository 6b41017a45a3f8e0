/*
 * Tests sensor activation against BackendStub.shared in four cases. First, a serial entered
 * through D3GuidedEntryCoordinator and activated by D3NewSensorActivationFlow. Second, activation
 * by serial, with its reuse and refusal. Third, the encrypted password backup, and fourth,
 * unpairing through SensorUnpairCoordinator. Each test checks both the backend's device record and
 * what SensorStatusStore keeps. start() forgets the app's singletons and signs in before every
 * test, and app, backend and repository are getters, so each use looks them up after that reset.
 */
package com.zenladex.ddot.api

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.zenladex.ddot.D3GuidedEntryCoordinator
import com.zenladex.ddot.D3NewSensorActivationFlow
import com.zenladex.ddot.NewSensorActivationOutcome
import com.zenladex.ddot.SensorStatusStore
import com.zenladex.ddot.SensorUnpairCoordinator
import com.zenladex.ddot.glucose.forgetAppSingletons
import com.zenladex.ddot.glucose.signIn
import com.zenladex.ddot.stubs.backend.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceActivationRepositoryTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val backend get() = BackendStub.shared
    private val repository get() = DeviceActivationRepository.get(app)

    /** Each test starts as a new process would: the app's singletons forgotten, then signed in. */
    @Before
    fun start() {
        forgetAppSingletons()
        signIn("9876500007")
    }

    @Test
    fun aSerialEnteredOnEnterSnIsActivatedOnTheBackendOnceTheSensorIsReached() = runBlocking {
        // EnterSN hands the serial to the coordinator; ConnectD3's session then runs this flow over BLE.
        val store = SensorStatusStore.get(app)
        // The coordinator leaves the serial in SensorStatusStore, which is where the flow's serial
        // argument is read from next.
        D3GuidedEntryCoordinator.get(app).submitManualSerial("B8Q7480-7BE2", "1150")
        val outcome = D3NewSensorActivationFlow(repository, store)
            .activateBackendBindIdentityAndProvisionPassword(store.serialNumber!!, "AA:BB:CC:00:00:01")
            as NewSensorActivationOutcome.ReadyForFeatureRead
        assertEquals(outcome.canonicalDeviceId, store.deviceId)
        assertTrue(outcome.provisionedPassword!!.matches(Regex("\\d{4}")))
        val device = ApiClient.deviceService.listDevices(AuthRepository.get(app).getPrimaryProfileId()!!, true)
            .devices.single { it.deviceId == outcome.canonicalDeviceId }
        assertEquals("B8Q7480-7BE2" to "AA:BB:CC:00:00:01", device.serialNumber to device.bleIdentifier)
        // The new sensor's session starts in WARMUP.
        assertEquals("WARMUP", device.latestSession?.status)
    }

    @Test
    fun activationBySerialIsStoredReusedAndRefusedWithoutAStoreChange() = runBlocking {
        val store = SensorStatusStore.get(app)
        val first = repository.activateWithSerialNumber("ZZ9001-00AA")
        assertEquals("WARMUP", first.status)
        assertEquals(first.deviceId to first.sessionId, store.deviceId to store.sessionId)
        // The warmup left is within 5 seconds of 3600, about an hour.
        assertEquals(3600.0, first.warmupRemainingSeconds!!.toDouble(), 5.0)

        // The same sensor again binds its live session instead of activating a second one.
        val again = repository.activateWithSerialNumber("ZZ9001-00AA")
        assertEquals(first.deviceId to first.sessionId, again.deviceId to again.sessionId)

        // The backend refuses an empty serial with HTTP 400, and the store still holds the first
        // activation.
        val refused = runCatching { repository.activateWithSerialNumber("") }.exceptionOrNull()
        assertEquals(400, (refused as HttpException).code())
        assertEquals(first.deviceId to first.sessionId, store.deviceId to store.sessionId)
    }

    @Test
    fun thePasswordBackupIsEncryptedAndRestored() = runBlocking {
        val deviceId = repository.activateWithSerialNumber("ZZ9002-00BB").deviceId!!
        // Before any backup is made, restore reports MissingBackup.
        assertEquals(DeviceActivationRepository.RestorePasswordResult.MissingBackup, repository.restorePasswordDetailed(deviceId))
        assertTrue(repository.backupPassword(deviceId, "0473"))
        val backedUp = backend.db.rows("devices").single { it.get("id").asString == deviceId }
        // The row's encrypted_secret is not the password as given.
        assertNotEquals("0473", backedUp.getAsJsonObject("_secret").get("encrypted_secret").asString)
        assertEquals(DeviceActivationRepository.RestorePasswordResult.Success("0473"), repository.restorePasswordDetailed(deviceId))
    }

    @Test
    fun theActivatedSensorIsRemovedOnTheBackendAndForgottenHere() = runBlocking {
        val deviceId = repository.activateWithSerialNumber("ZZ9003-00CC").deviceId!!
        val coordinator = SensorUnpairCoordinator.get(app)
        // The sensor just activated is the one offered for removal, and the !! fails if none is
        // offered.
        val removable = coordinator.resolveRemovableSensor()!!
        assertEquals(deviceId, removable.deviceId)
        assertTrue(coordinator.unpairSensor(removable).isSuccess)
        val device = ApiClient.deviceService.getDevice(deviceId, true)
        // Unpairing marks the device unpaired and cancels its latest session on the backend, and
        // it clears deviceId from the local store.
        assertEquals(true to "CANCELLED", device.isUnpaired to device.latestSession?.status)
        assertNull(SensorStatusStore.get(app).deviceId)
    }
}
