/*
 * Finds the sensor a user can remove, unpairs it on the server and then wipes its local traces.
 * resolveRemovableSensor builds a RemovableSensorSnapshot. It uses the status store's cached
 * device unless the inventory cache or server marks that device unpaired. Otherwise it uses the
 * first paired customer device from the server list. unpairSensor takes that snapshot, cancels its
 * session best-effort and requires the server to acknowledge the unpair. It then tears down the
 * BLE link, foreground service, passwords, pending uploads and status, and refreshes the inventory
 * cache. One shared instance is reached through get.
 */
package com.zenladex.ddot

import android.content.Context
import android.util.Log

import com.zenladex.ddot.api.ApiClient
import com.zenladex.ddot.api.AuthRepository
import com.zenladex.ddot.api.models.CancelSessionRequest
import com.zenladex.ddot.api.models.UnpairDeviceRequest
import com.zenladex.ddot.api.models.isPairedCustomerDevice
import com.zenladex.ddot.api.services.DeviceApiService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SensorUnpairCoordinator private constructor(context: Context) {
    /**
     * Holding the application context keeps this process-wide singleton from retaining an
     * Activity.
     */
    private val appContext = context.applicationContext
    private val authRepository = AuthRepository.get(appContext)
    private val sensorStatusStore = SensorStatusStore.get(appContext)
    private val sensorInventoryStore = D3SensorInventoryStore.get(appContext)
    private val passwordStore = D3PasswordStore.get(appContext)
    private val syncManager = D3SyncManager.get(appContext)
    private val bleSessionManager = D3BleSessionManager.get(appContext)
    /**
     * A getter, so ApiClient.deviceService is read again on every use rather than captured once.
     */
    private val deviceService: DeviceApiService get() = ApiClient.deviceService

    suspend fun resolveRemovableSensor(): RemovableSensorSnapshot? = withContext(Dispatchers.IO) {
        val profileId = authRepository.getPrimaryProfileId() ?: return@withContext null
        val cachedDeviceId = sensorStatusStore.deviceId?.trim()?.takeIf { it.isNotEmpty() }
        // Because isDeviceUnpaired answers false when its lookup fails, a network error keeps the
        // cached sensor.
        if (cachedDeviceId != null && !isDeviceUnpaired(profileId, cachedDeviceId)) {
            return@withContext RemovableSensorSnapshot(
                deviceId = cachedDeviceId,
                sessionId = sensorStatusStore.sessionId,
                serialNumber = sensorStatusStore.serialNumber,
                bleIdentifier = sensorStatusStore.bleIdentifier,
                displayLabel = formatDeviceDisplayName(cachedDeviceId, sensorStatusStore.serialNumber),
            )
        }

        // A failed listing becomes an empty list, so the caller gets null rather than an error.
        val remoteDevices = runCatching { deviceService.listDevices(profileId, true).devices }
            .getOrNull()
            .orEmpty()

        // An empty or failed fetch leaves the existing inventory cache untouched.
        if (remoteDevices.isNotEmpty()) {
            sensorInventoryStore.cacheDevices(profileId, remoteDevices)
        }

        val activeDevice = remoteDevices
            .firstOrNull { it.isPairedCustomerDevice() }
            ?: return@withContext null

        // The session id comes from latestSession, else the first listed session, else stays null.
        RemovableSensorSnapshot(
            deviceId = activeDevice.deviceId,
            sessionId = activeDevice.latestSession?.sessionId
                ?: activeDevice.sessions.orEmpty().firstOrNull()?.sessionId,
            serialNumber = activeDevice.serialNumber,
            bleIdentifier = activeDevice.bleIdentifier,
            displayLabel = formatDeviceDisplayName(activeDevice.deviceId, activeDevice.serialNumber),
        )
    }

    suspend fun unpairSensor(snapshot: RemovableSensorSnapshot): Result<Unit> = withContext(Dispatchers.IO) {
        val profileId = authRepository.getPrimaryProfileId()
            ?: return@withContext Result.failure(IllegalStateException("Profile not found."))

        // The outer runCatching turns every thrown error into Result.failure. The inner one only
        // logs a cancel failure, so the unpair still runs.
        runCatching {
            snapshot.sessionId?.let { sessionId ->
                runCatching {
                    deviceService.cancelSession(
                        sessionId,
                        CancelSessionRequest(profileId = profileId, endReason = "faulty"),
                    )
                }.onFailure { error ->
                    Log.w(TAG, "cancelSession failed sessionId=$sessionId", error)
                }
            }

            val response = deviceService.unpairDevice(
                snapshot.deviceId,
                UnpairDeviceRequest(
                    profileId = profileId,
                    reason = "sensor_failed",
                ),
            )
            // Throws when unpaired is false or null, so local state is cleared only after the
            // server confirms.
            check(response.unpaired == true) { "Unpair was not acknowledged by the server." }
            clearLocalSensorState(snapshot, profileId)
        }.onFailure { error ->
            Log.e(TAG, "unpairSensor failed deviceId=${snapshot.deviceId}", error)
        }
    }

    private suspend fun isDeviceUnpaired(profileId: String, deviceId: String): Boolean {
        // A cached entry wins even if stale. The server is asked only for devices missing from the
        // cache, and a failed request counts as not unpaired.
        sensorInventoryStore.cachedDevices(profileId).firstOrNull { it.deviceId == deviceId }?.let { cached ->
            return cached.isUnpaired == true
        }

        return runCatching { deviceService.getDevice(deviceId, true).isUnpaired == true }
            .getOrDefault(false)
    }

    private suspend fun clearLocalSensorState(snapshot: RemovableSensorSnapshot, profileId: String) {
        bleSessionManager.prepareForManualPairing()
        bleSessionManager.disconnect()
        D3ConnectionForegroundService.stop(appContext)
        // Must run before sensorStatusStore.clear(), since clearStoredPasswords also reads the
        // status store's ids.
        clearStoredPasswords(snapshot)
        syncManager.discardPendingUploadsForDevice(snapshot.deviceId)
        sensorStatusStore.clear()

        // A failed refresh is only logged; the unpair still reports success.
        runCatching {
            val devices = deviceService.listDevices(profileId, true).devices
            sensorInventoryStore.cacheDevices(profileId, devices)
        }.onFailure { error ->
            Log.w(TAG, "device list refresh after unpair failed", error)
        }
    }

    private fun clearStoredPasswords(snapshot: RemovableSensorSnapshot) {
        // Ids from the snapshot and status store are merged, with nulls and blanks dropped. If
        // both hold the same device id, its password is cleared once.
        listOf(
            snapshot.deviceId,
            snapshot.serialNumber,
            snapshot.bleIdentifier,
            sensorStatusStore.deviceId,
            sensorStatusStore.serialNumber,
            sensorStatusStore.bleIdentifier,
        )
            .filterNotNull()
            .filter(String::isNotBlank)
            .distinct()
            .forEach(passwordStore::clearPassword)
    }

    companion object {
        private const val TAG = "SensorUnpair"

        @Volatile
        private var instance: SensorUnpairCoordinator? = null

        fun get(context: Context): SensorUnpairCoordinator {
            // Double-checked locking with the volatile field ensures at most one instance is
            // built, even under concurrent first calls.
            return instance ?: synchronized(this) {
                instance ?: SensorUnpairCoordinator(context).also { instance = it }
            }
        }
    }
}
