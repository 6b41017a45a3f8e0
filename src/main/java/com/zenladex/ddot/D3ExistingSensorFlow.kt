/*
 * Binds a sensor that the backend already lists as owned, without a fresh activation. The backend
 * selection is converted into an activate response, which updates the sensor status store and,
 * when a profile is known, the local inventory. The same response is then returned to the caller.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.DeviceActivateResponse
import com.zenladex.ddot.api.models.DeviceSessionSelection

class D3ExistingSensorFlow(
    private val sensorStatusStore: SensorStatusStore,
    private val sensorInventoryStore: D3SensorInventoryStore
) {
    fun bindExistingOwnedSensorFromBackendSelection(
        selection: DeviceSessionSelection,
        requestedSerialNumber: String,
        requestedBleIdentifier: String?,
        profileId: String?
    ): DeviceActivateResponse {
        val response = selection.toExistingSessionActivateResponse()
        // The requested BLE identifier takes priority. The backend device's identifier is used
        // only when none was requested.
        sensorStatusStore.updateFromActivate(
            deviceId = response.deviceId,
            bleIdentifier = requestedBleIdentifier ?: selection.device.bleIdentifier,
            sessionId = response.sessionId,
            status = response.status,
            serialNumber = requestedSerialNumber,
            warmupStartAt = response.warmupStartAt,
            warmupRemainingSeconds = response.warmupRemainingSeconds,
            expiresAt = response.expiresAt
        )
        // With a null profileId the inventory is left untouched and only the status store changes.
        // The activation time falls back to the session's activatedAt when there is no warmup
        // start.
        if (profileId != null) {
            sensorInventoryStore.rememberActivation(
                profileId = profileId,
                serialNumber = requestedSerialNumber,
                bleIdentifier = requestedBleIdentifier ?: selection.device.bleIdentifier,
                deviceId = response.deviceId,
                sessionId = response.sessionId,
                status = response.status,
                activatedAt = response.warmupStartAt ?: selection.session.activatedAt,
                expiresAt = response.expiresAt
            )
        }
        return response
    }
}
