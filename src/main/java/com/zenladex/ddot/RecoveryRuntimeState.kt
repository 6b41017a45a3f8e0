/*
 * Holds mutable recovery-session fields that start null or false until callers set them.
 */
package com.zenladex.ddot

class RecoveryRuntimeState {
    var pendingVerifyRecoveryAddress: String? = null
    var activateRecovery2AaaSessionStart: D3ProtocolSupport.SessionStartSummary? = null
    var passiveSessionRecoveryActive: Boolean = false
}
