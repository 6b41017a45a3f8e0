package com.zenladex.ddot

import com.zenladex.ddot.api.models.DeviceSessionSelection

/** Builds [D3SensorRouteInput] from the incoming serial, the local sensor status and the backend selection. */
fun buildD3SensorRouteInputAfterBle(
    sensorStatusStore: SensorStatusStore,
    incomingSerialRaw: String,
    ownedBackendSelection: DeviceSessionSelection?,
): D3SensorRouteInput {
    // Throws IllegalStateException when the incoming serial does not normalize. Callers must pass
    // a serial that normalizes.
    val incomingNorm = normalizeD3SerialIdentity(incomingSerialRaw)
        ?: error("incoming serial must normalize for BLE route resolution")
    return D3SensorRouteInput(
        incomingSerialRaw = incomingSerialRaw,
        incomingSerialIdentity = incomingNorm,
        ownedBackendSelection = ownedBackendSelection,
        savedSerialRaw = sensorStatusStore.serialNumber,
        savedSerialIdentity = normalizeD3SerialIdentity(sensorStatusStore.serialNumber),
        savedDeviceId = sensorStatusStore.deviceId,
        savedSessionId = sensorStatusStore.sessionId,
        isRePairRequired = sensorStatusStore.isRePairRequired,
        rePairSerialOrFactoryMatches = rePairSerialOrFactoryMatchesForBleResolution(
            sensorStatusStore = sensorStatusStore,
            incomingSerialRaw = incomingSerialRaw,
        ),
        guidedActivationPending = sensorStatusStore.isGuidedActivationPending,
    )
}

/**
 * True when re-pair is required for a known device and [incomingSerialRaw] matches the persisted
 * serial, or the factory code on the last QR payload matches the persisted factory code.
 */
internal fun rePairSerialOrFactoryMatchesForBleResolution(
    sensorStatusStore: SensorStatusStore,
    incomingSerialRaw: String,
): Boolean {
    // Re-pair matching needs both the re-pair flag and a non-blank stored device id.
    if (!sensorStatusStore.isRePairRequired || sensorStatusStore.deviceId.isNullOrBlank()) return false
    // An incoming serial that does not normalize gives false here instead of throwing.
    val incomingNorm = normalizeD3SerialIdentity(incomingSerialRaw) ?: return false
    if (normalizeD3SerialIdentity(sensorStatusStore.serialNumber) == incomingNorm) return true
    val qrPayload = sensorStatusStore.lastQrPayload
    if (!qrPayload.isNullOrBlank()) {
        val normalizedQrFactory = normalizeFactoryCode(Gs1Parser.parse(qrPayload).sensorCode)
        // The QR code is normalized and the stored code is formatted before they are compared. A
        // QR code that does not normalize never matches.
        if (normalizedQrFactory != null && normalizedQrFactory == formatFactoryCode(sensorStatusStore.factoryCode)) {
            return true
        }
    }
    return false
}
