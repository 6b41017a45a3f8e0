/*
 * Seven BLE link states, from Idle through Connected and Discovering to Disconnected and Failed.
 */
package com.zenladex.ddot

enum class BleConnectionState {
    Idle,
    Reconnecting,
    Connecting,
    Connected,
    Discovering,
    Disconnected,
    Failed,
}
