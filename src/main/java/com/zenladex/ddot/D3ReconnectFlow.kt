package com.zenladex.ddot

import java.util.Locale

/**
 * Reconnect entry rules based on the saved backend session state.
 */
internal class D3ReconnectFlow(
    private val sensorStatusStore: SensorStatusStore,
) {
    /**
     * Skip backend activate before the feature read only when a reconnect backend session already exists.
     */
    fun shouldSkipBackendActivateBeforeFeatureRead(): Boolean =
        hasTrueReconnectBackendSessionForSkipActivate()

    /**
     * True only when device and session IDs are set and the status is active, activated, connected,
     * streaming or contains "warm".
     *
     * Always false while [SensorStatusStore.isPairingInProgress] is set.
     */
    fun hasTrueReconnectBackendSessionForSkipActivate(): Boolean {
        // A pairing in progress overrides any saved IDs.
        if (sensorStatusStore.isPairingInProgress) return false

        val deviceId = sensorStatusStore.deviceId
        val sessionId = sensorStatusStore.sessionId
        // Trimming and lowercasing make " Warming_Up " match "warm". A null status becomes empty
        // and matches nothing.
        val status = sensorStatusStore.status?.trim()?.lowercase(Locale.US).orEmpty()

        return !deviceId.isNullOrBlank() &&
            !sessionId.isNullOrBlank() &&
            (status == "active" ||
                status == "activated" ||
                status == "connected" ||
                status == "streaming" ||
                status.contains("warm"))
    }

    /**
     * Stores the scanned serial, the raw QR payload and a positive factory code, and stops preferring
     * the persisted factory code for activation.
     */
    fun applyGuidedQrReconnectHandoff(serial: String, rawQrPayload: String, factoryCodeFromParsed: Int?) {
        sensorStatusStore.setSerial(serial)
        sensorStatusStore.storeLastQrPayload(rawQrPayload)
        // A null, zero or negative code leaves the stored factory code untouched. The
        // persisted-code preference below is cleared regardless.
        val code = factoryCodeFromParsed?.takeIf { it > 0 }
        if (code != null) {
            sensorStatusStore.storeFactoryCode(code)
        }
        sensorStatusStore.preferPersistedFactoryCodeForActivate = false
    }

    /** Stores a manually entered serial. */
    fun applyGuidedManualSerialReconnectHandoff(serialNumber: String) {
        sensorStatusStore.setSerial(serialNumber)
    }

    companion object {
        /** Password provisioning is forbidden on the reconnect route. */
        fun reconnectRouteForbidsPasswordProvisionAndSet(route: D3SensorRoute): Boolean =
            route == D3SensorRoute.Reconnect

        /**
         * Both saved IDs are returned unchanged, nulls included.
         */
        fun savedBackendIdsForReconnectRoute(savedDeviceId: String?, savedSessionId: String?): Pair<String?, String?> =
            savedDeviceId to savedSessionId
    }
}
