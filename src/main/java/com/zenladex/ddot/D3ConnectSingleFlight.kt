package com.zenladex.ddot

/** Central policy for "one outbound GATT connect attempt at a time". Pure logic — no Android APIs. */
internal object D3ConnectSingleFlight {
    /**
     * A non-blank pending address counts as active in any state. Otherwise both a non-blank
     * attempt address and an in-flight state are needed, so Connected never blocks.
     */
    fun hasActiveConnectAttempt(
        sessionState: BleConnectionState,
        connectAttemptAddress: String?,
        pendingConnectAddress: String? = null,
    ): Boolean =
        if (!pendingConnectAddress.isNullOrBlank()) {
            true
        } else if (connectAttemptAddress.isNullOrBlank()) {
            false
        } else {
            sessionState == BleConnectionState.Connecting ||
                sessionState == BleConnectionState.Discovering ||
                sessionState == BleConnectionState.Reconnecting
        }

    /** True when a new connect is redundant — skip duplicate starts. */
    fun shouldSkipDuplicateConnect(
        sessionState: BleConnectionState,
        connectAttemptAddress: String?,
        requestedAddress: String?,
        pendingConnectAddress: String? = null,
    ): Boolean {
        if (!hasActiveConnectAttempt(sessionState, connectAttemptAddress, pendingConnectAddress)) {
            return false
        }
        // Any active attempt blocks a new connect, whether or not the address matches.
        return true
    }

    /** Conditions required before a connect may start (after stale clear). */
    fun mayStartConnectAfterClear(
        sessionState: BleConnectionState,
        connectAttemptAddress: String?,
        requestedAddress: String?,
        isQuarantinedOrTimedOut: (String) -> Boolean,
        pendingConnectAddress: String? = null,
    ): Boolean {
        // An active attempt refuses the new connect before the requested address is checked.
        if (shouldSkipDuplicateConnect(sessionState, connectAttemptAddress, requestedAddress, pendingConnectAddress)) {
            return false
        }
        // The quarantine callback is only invoked with a non-blank address.
        if (requestedAddress.isNullOrBlank()) return false
        return !isQuarantinedOrTimedOut(requestedAddress)
    }
}
