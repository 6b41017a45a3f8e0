/*
 * Holds the manual-disconnect, blocking and expiry flags, adapter power, session state and stored
 * identifier read when a reconnect timer ticks.
 */
package com.zenladex.ddot

data class ReconnectTimerTestInput(
    val manualDisconnectRequested: Boolean,
    val reconnectBlockedUntilManualPair: Boolean,
    val isStoredSensorExpired: Boolean,
    val adapterOn: Boolean,
    val sessionState: BleConnectionState,
    val bleIdentifier: String?
)
