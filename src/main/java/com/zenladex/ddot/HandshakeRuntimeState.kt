/*
 * Mutable holder for handshake values: a provisioned password, two in-progress flags and the
 * session start time.
 */
package com.zenladex.ddot

import java.util.Date

class HandshakeRuntimeState {
    var serverProvisionedPassword: String? = null
    var activationInFlight: Boolean = false
    var strictPostVerifySetupQueued: Boolean = false
    var sessionStartTimeUtc: Date? = null
}
