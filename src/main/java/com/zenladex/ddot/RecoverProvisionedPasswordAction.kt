package com.zenladex.ddot

internal class RecoverProvisionedPasswordAction(
    private val provisionedPassword: String?,
    private val controller: D3HandshakeController
) : () -> Unit {
    override fun invoke() {
        // A null, empty or whitespace-only password fails the handshake instead of being stored.
        if (!provisionedPassword.isNullOrBlank()) {
            controller.bridge.serverProvisionedPassword = provisionedPassword
            controller.bridge.persistPasswordLocally(provisionedPassword)
            // The password is set and persisted first, then the handshake restarts with
            // no password on the transmitter yet.
            controller.beginHandshake(passwordExists = false)
        } else {
            controller.bridge.failHandshake("Provisioned D3 password missing for new sensor.")
        }
    }
}
