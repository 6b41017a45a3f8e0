/*
 * Plain mutable holder for connection bookkeeping. Every field starts as false or null, and
 * callers set the fields directly.
 */
package com.zenladex.ddot

class ConnectRuntimeState {
    var manualDisconnectRequested: Boolean = false
    var connectAttemptAddress: String? = null
    var connectFailureAlreadyHandledForAddress: String? = null
    var pendingConnectAddress: String? = null
    var pendingConnectName: String? = null
    var backendReconnectRestoreInFlight: Boolean = false
}
