/*
 * Bundles the session state, blocking and expiry flags, and stored identifiers that a
 * reconnect-if-possible decision reads.
 */
package com.zenladex.ddot

data class ReconnectIfPossibleTestInput(
    val sessionState: BleConnectionState,
    val reconnectBlockedUntilManualPair: Boolean,
    val isStoredSensorExpired: Boolean,
    val bleIdentifier: String?,
    val bestKnownSerial: String?
)
