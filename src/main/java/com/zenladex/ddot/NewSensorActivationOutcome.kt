/*
 * Result of activating a new sensor: either ready to read features, with canonical device ID and
 * optional password, session and status, or a handshake failure carrying a message.
 */
package com.zenladex.ddot

sealed class NewSensorActivationOutcome {
    data class ReadyForFeatureRead(
        val provisionedPassword: String?,
        val canonicalDeviceId: String,
        val canonicalSessionId: String?,
        val activationStatus: String?
    ) : NewSensorActivationOutcome()

    data class HandshakeFailed(val message: String) : NewSensorActivationOutcome()
}
