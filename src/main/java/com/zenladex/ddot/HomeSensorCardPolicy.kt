package com.zenladex.ddot

/**
 * Home tab shows the “connected sensor” card while pairing, when there are non-expired inventory
 * devices, when a stored sensor can be reconnected, while BLE is connecting/discovering, or when a
 * non-expired stored sensor is connected or reconnecting.
 */
fun hasUsableHomeSensorForHomeCard(
    sensorStatusStore: SensorStatusStore,
    nonExpiredInventoryDeviceCount: Int,
    bleState: BleConnectionState
): Boolean {
    // Order matters: any earlier true returns at once, so expiry only affects Connected and
    // Reconnecting.
    if (sensorStatusStore.isPairingInProgress) return true
    if (nonExpiredInventoryDeviceCount > 0) return true
    if (sensorStatusStore.hasReconnectableStoredSensor()) return true
    return when (bleState) {
        // These states show the card even when the stored sensor has expired.
        BleConnectionState.Connecting, BleConnectionState.Discovering,
        -> true
        BleConnectionState.Connected, BleConnectionState.Reconnecting,
        -> !sensorStatusStore.isStoredSensorExpired()
        else -> false
    }
}
