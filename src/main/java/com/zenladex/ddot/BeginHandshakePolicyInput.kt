/*
 * Immutable handshake-policy facts: transmitter password state, saved match pair, serial, backend
 * ids, reconnect flag and cached password.
 */
package com.zenladex.ddot

data class BeginHandshakePolicyInput(
    val passwordExistsOnTransmitter: Boolean,
    val savedPasswordMatch: Pair<String, String>?,
    val serialNumber: String?,
    val backendDeviceId: String?,
    val backendSessionId: String?,
    val isTrueReconnect: Boolean,
    val cachedProvisionedPassword: String?,
)
