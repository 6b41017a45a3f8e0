/*
 * Holds the mutable state of one D3 sensor handshake: the command and password awaiting a reply,
 * retry counters, flags recording which recovery paths were already tried, and the last activate
 * factory code. Callers read and set the public fields directly. The clear methods each reset a
 * different subset, depending on why the flow restarts. clearForGattDisconnected resets every
 * field, and so does clearForPrepareManualPairing through it; the others keep some counters and
 * attempt flags, so those limits carry across a retry.
 */
package com.zenladex.ddot

class D3HandshakeState {
    var pendingCommand: PendingCommand? = null
    var pendingPassword: String? = null
    var verifyRetryCount: Int = 0
    var activateRetryCount: Int = 0
    var lastVerifyPasswordKey: String? = null
    var lastVerifyPasswordValue: String? = null
    var awaitingActivateAfterStatus: Boolean = false
    var pending2AacStep: String? = null
    var allowMissingVerifyAckRecovery: Boolean = false
    var verifySwappedPasswordAttempted: Boolean = false
    var verifyServerRestoreAttempted: Boolean = false
    var awaitingActivateRecoveryReads: Boolean = false
    var lastActivateFactoryCode: Int = 0
    var activateRetriedWithVariantB: Boolean = false
    var activateRetriedWithQrFactoryCode: Boolean = false
    var secretRestoreInFlight: Boolean = false
    var verifyRecoveryReconnectCount: Int = 0
    var awaitingStreamRecoveryAfterActivate0x0a: Boolean = false

    /**
     * Returns every field to its declared initial value, so the next connection starts with no
     * pending command, zero retries and no recovery attempts recorded.
     */
    fun clearForGattDisconnected() {
        pendingCommand = null
        pendingPassword = null
        allowMissingVerifyAckRecovery = false
        verifyRetryCount = 0
        lastVerifyPasswordKey = null
        lastVerifyPasswordValue = null
        verifySwappedPasswordAttempted = false
        verifyServerRestoreAttempted = false
        awaitingActivateAfterStatus = false
        activateRetryCount = 0
        awaitingActivateRecoveryReads = false
        lastActivateFactoryCode = 0
        activateRetriedWithVariantB = false
        activateRetriedWithQrFactoryCode = false
        secretRestoreInFlight = false
        pending2AacStep = null
        verifyRecoveryReconnectCount = 0
        awaitingStreamRecoveryAfterActivate0x0a = false
    }

    fun clearForPrepareManualPairing() {
        clearForGattDisconnected()
        verifyRecoveryReconnectCount = 0
    }

    /**
     * Ends the current attempt but keeps several fields as they are: the stored verify password
     * key and value, the swapped-password and server-restore attempt flags, the activate retry
     * count and variant flags, secretRestoreInFlight and verifyRecoveryReconnectCount.
     */
    fun clearForFailHandshake() {
        pendingCommand = null
        pendingPassword = null
        allowMissingVerifyAckRecovery = false
        verifyRetryCount = 0
        awaitingActivateAfterStatus = false
        awaitingActivateRecoveryReads = false
        pending2AacStep = null
        awaitingStreamRecoveryAfterActivate0x0a = false
    }

    /**
     * Unlike clearForFailHandshake, this clears secretRestoreInFlight. It leaves pending2AacStep,
     * awaitingActivateRecoveryReads and all activate retry state untouched.
     */
    fun clearForMissingSecretBackup() {
        pendingCommand = null
        pendingPassword = null
        allowMissingVerifyAckRecovery = false
        verifyRetryCount = 0
        awaitingActivateAfterStatus = false
        secretRestoreInFlight = false
        awaitingStreamRecoveryAfterActivate0x0a = false
    }

    fun clearPending2AacOnly() {
        pending2AacStep = null
    }

    /**
     * Zeroes both retry counters and clears every awaiting flag. The recovery-attempt flags, the
     * stored verify password and secretRestoreInFlight are left as they are.
     */
    fun clearForStoredLifecycleContinuation() {
        pendingCommand = null
        pendingPassword = null
        pending2AacStep = null
        allowMissingVerifyAckRecovery = false
        verifyRetryCount = 0
        activateRetryCount = 0
        awaitingActivateAfterStatus = false
        awaitingActivateRecoveryReads = false
        awaitingStreamRecoveryAfterActivate0x0a = false
    }

    /**
     * Clears the same fields as clearForFailHandshake except awaitingActivateRecoveryReads.
     * verifyRecoveryReconnectCount is not reset here.
     */
    fun clearForSameSensorVerifyRecovery() {
        pendingCommand = null
        pendingPassword = null
        allowMissingVerifyAckRecovery = false
        verifyRetryCount = 0
        awaitingActivateAfterStatus = false
        pending2AacStep = null
        awaitingStreamRecoveryAfterActivate0x0a = false
    }
}
