/*
 * Maps handshake inputs to exactly one password decision, with no side effects. When the
 * transmitter already has a password, the result is to verify, either with a local match or after
 * a backend fetch. Otherwise a true reconnect fails. Any other case sets a password, which needs a
 * serial number and then either a cached provision or both backend ids.
 */
package com.zenladex.ddot

/**
 * Pure decisions for D3 passwords. No Android BLE state.
 */
object D3PasswordPathPolicy {

    /** True when both the backend device id and session id are present. */
    fun canProvisionNewSensorPasswordAfterActivate(
        backendDeviceId: String?,
        backendSessionId: String?,
    ): Boolean =
        !backendDeviceId.isNullOrBlank() && !backendSessionId.isNullOrBlank()

    /** beginHandshake branch order (first match wins). */
    fun decideBeginHandshake(input: BeginHandshakePolicyInput): BeginHandshakePasswordDecision {
        // Branch order matters: a transmitter that already has a password is never sent to the
        // set-password branches.
        when {
            input.passwordExistsOnTransmitter -> {
                // A match with a blank password falls through to the backend check.
                input.savedPasswordMatch?.let { (key, pw) ->
                    if (pw.isNotBlank()) {
                        return BeginHandshakePasswordDecision.VerifyWithLocalPassword(key, pw)
                    }
                }
                // Only the device id is needed here; the session id is not checked.
                if (!input.backendDeviceId.isNullOrBlank()) {
                    return BeginHandshakePasswordDecision.VerifyAfterServerFetchOrRestore
                }
                return BeginHandshakePasswordDecision.ReconnectFailedMissingPassword
            }
            // A reconnect with no password on the transmitter fails instead of setting a new one.
            mustNeverProvisionOrSetOnBle(input.isTrueReconnect) ->
                return BeginHandshakePasswordDecision.ReconnectFailedMissingPassword
            // Only this branch can set a password; it needs a non-blank serial number.
            !input.serialNumber.isNullOrBlank() ->
                return when {
                    // A cached provisioned password takes priority over asking the backend.
                    !input.cachedProvisionedPassword.isNullOrBlank() ->
                        BeginHandshakePasswordDecision.SetPasswordWithCachedProvision(
                            input.cachedProvisionedPassword,
                        )
                    canProvisionNewSensorPasswordAfterActivate(
                        input.backendDeviceId,
                        input.backendSessionId,
                    ) ->
                        BeginHandshakePasswordDecision.MustProvisionFromBackend
                    else -> BeginHandshakePasswordDecision.FailMissingBackendForProvision
                }
            else ->
                return BeginHandshakePasswordDecision.FailSerialRequired
        }
    }

    /**
     * Reads as a rule name at the call site; the result is just the reconnect flag.
     */
    fun mustNeverProvisionOrSetOnBle(isTrueReconnect: Boolean): Boolean {
        return isTrueReconnect
    }
}
