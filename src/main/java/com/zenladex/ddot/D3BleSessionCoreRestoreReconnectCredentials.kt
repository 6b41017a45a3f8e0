/*
 * Runs the backend half of reconnect restore, then hands control back to the main thread for the
 * local half. It refreshes the stored device status. When a device id is given and no password is
 * saved locally, it fetches the server password and stores it. The finally block clears
 * backendReconnectRestoreInFlight and posts the local restore steps, whether the backend calls
 * succeed or throw.
 */
package com.zenladex.ddot

import android.util.Log
import com.zenladex.ddot.api.DeviceActivationRepository

/** Refreshes the stored device from the backend and prefetches a missing password, then resumes local reconnect. */
internal class D3BleSessionCoreRestoreReconnectCredentials(
    private val deviceId: String?,
    private val core: D3BleSessionCore,
) {
    suspend fun run() {
        try {
            // A refresh failure is only logged, so the password prefetch still runs.
            runCatching { core.deviceRepository.refreshStoredDeviceStatus(deviceId) }
                .onSuccess { refreshed ->
                    Log.d(
                        "D3Ble",
                        "backend_reconnect_restore refreshed ble=${refreshed?.bleIdentifier} local=${core.sensorStatusStore.bleIdentifier}",
                    )
                }
                .onFailure { error ->
                    Log.w("D3Ble", "backend_reconnect_restore device refresh failed", error)
                }
            // Skipped for a null or blank id, or when a saved password already exists, which is
            // then kept.
            if (!deviceId.isNullOrBlank() &&
                core.passwordFlow.findSavedPassword(core.passwordLookupContext()) == null
            ) {
                // Only Success stores anything; the other three results just log. This call is not
                // wrapped, so a throw skips to finally.
                when (val fetchResult = core.deviceActivationRepository.fetchServerPasswordDetailed(deviceId)) {
                    is DeviceActivationRepository.FetchServerPasswordResult.Success -> {
                        core.persistPasswordLocally(fetchResult.password)
                        Log.d("D3Ble", "backend_reconnect_restore prefetched password deviceId=$deviceId")
                        core.diagnosticLogger.info("ble_reconnect", "prefetch_password_success", mapOf("deviceId" to deviceId))
                    }
                    is DeviceActivationRepository.FetchServerPasswordResult.MissingProvisionedPassword ->
                        Log.w("D3Ble", "backend_reconnect_restore no server password deviceId=$deviceId")
                    is DeviceActivationRepository.FetchServerPasswordResult.Unavailable,
                    is DeviceActivationRepository.FetchServerPasswordResult.AuthFailed ->
                        Log.w("D3Ble", "backend_reconnect_restore password fetch unavailable deviceId=$deviceId")
                }
            }
        } finally {
            core.runtime.connect.backendReconnectRestoreInFlight = false
            // The three local steps run in this order on the main handler, after the flag is
            // already cleared.
            core.mainHandler.post {
                core.scanReconnect.restoreBleFromCachedInventory()
                core.sensorStatusStore.promoteRememberedBleToPrimary()
                core.ensureReconnectIfNeededAfterLocalRestore()
            }
        }
    }
}
