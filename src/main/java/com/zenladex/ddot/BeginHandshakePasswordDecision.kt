/*
 * Seven outcomes for handling the transmitter password at handshake start: set, verify, defer to
 * server fetch or restore, provision, or fail.
 */
package com.zenladex.ddot

sealed class BeginHandshakePasswordDecision {
    data class SetPasswordWithCachedProvision(val password: String) : BeginHandshakePasswordDecision()
    data class VerifyWithLocalPassword(val storageKey: String, val password: String) : BeginHandshakePasswordDecision()
    /**
     * From here down, the cases are objects that carry no password or key.
     */
    data object VerifyAfterServerFetchOrRestore : BeginHandshakePasswordDecision()
    data object MustProvisionFromBackend : BeginHandshakePasswordDecision()
    data object FailSerialRequired : BeginHandshakePasswordDecision()
    data object FailMissingBackendForProvision : BeginHandshakePasswordDecision()
    data object ReconnectFailedMissingPassword : BeginHandshakePasswordDecision()
}
