/*
 * Groups session, adapter, sensor and reconnect-campaign state into one immutable value; the four
 * trailing fields have defaults, all false except hasReconnectableStoredSensor, which defaults to
 * true.
 */
package com.zenladex.ddot

data class EnsureReconnectTestInput(
    val manualDisconnectRequested: Boolean,
    val sessionState: BleConnectionState,
    val pendingVerifyRecoveryAddress: String?,
    val adapterOn: Boolean,
    val bleIdentifier: String?,
    val reconnectBlockedUntilManualPair: Boolean,
    val isStoredSensorExpired: Boolean,
    val reconnectBackoffPending: Boolean = false,
    val hasGivenUpReconnectCampaign: Boolean = false,
    val hasReconnectableStoredSensor: Boolean = true,
    val allowRetryAfterGiveUp: Boolean = false,
)
