/*
 * Declares what a handshake component needs from its host: collaborator stores, session snapshot
 * access, password lookup and persistence, timeouts, reconnect control, characteristic reads and
 * writes, and thread dispatch. The interface keeps no state of its own; the state it exposes is
 * the snapshot, read with sessionSnapshot and replaced through updateSession, plus two mutable
 * properties whose storage the implementation owns.
 */
package com.zenladex.ddot

import java.util.Date

internal interface D3HandshakeBridge {
    val reconnectCoordinator: D3ReconnectCoordinator
    val sensorStatusStore: SensorStatusStore
    val passwordStore: D3PasswordStore

    /**
     * Returns the snapshot as it is at the call; use updateSession to replace it.
     */
    fun sessionSnapshot(): BleSessionSnapshot
    /**
     * The transform gets the current snapshot and returns the snapshot that replaces it, so a
     * transform that changes nothing must return its argument itself.
     */
    fun updateSession(transform: (BleSessionSnapshot) -> BleSessionSnapshot)
    fun currentDeviceKey(): String?
    fun currentSerialNumber(): String?
    fun resolveAppVersionName(): String?
    fun isoDateTime(date: Date): String
    /**
     * Time is obtained through the host rather than read from the system clock directly.
     */
    fun nowDate(): Date
    fun deviceCurrentTimeMillis(): Long
    fun logFactoryCode(code: Int): String

    fun passwordLookupContext(): PasswordLookupContext
    fun passwordPersistenceContext(): PasswordPersistenceContext
    /**
     * Nullable result: callers must handle the case where no saved password is returned.
     */
    fun findSavedPasswordWithKey(): Pair<String, String>?
    fun persistPasswordLocally(password: String)
    fun securityUpdateCustomKey(password: String)
    fun handleMissingSecretBackup()
    fun clearReconnectPasswordBlock()
    fun handleReconnectAuthOrBackendFailure(message: String)
    fun clearVerifyRecoveryReconnectBackoff()

    /**
     * Mutable properties, so any code holding the bridge can read or overwrite them.
     */
    var serverProvisionedPassword: String?
    var sessionStartTimeUtc: Date?
    fun isTrueReconnect(): Boolean

    fun setPassiveSessionRecoveryActive(value: Boolean)
    fun rememberLocalActivationAnchor(iso: String?)
    fun isActivationInFlight(): Boolean
    fun shouldRefresh2AacBeforeVerifyWrite(): Boolean

    /**
     * Result comes by callback: onReady takes no argument and returns nothing.
     */
    fun ensureBackendSessionForStreaming(onReady: () -> Unit)
    fun confirmVerifiedPasswordAsync()
    fun queuePostVerifySetupAndReadStatus(reason: String)
    fun startStatusRefresh()
    fun armStreamingAfterActivation(reason: String)
    fun hasRecentLiveMeasurementEvidence(): Boolean
    fun hasRecentStatusEvidence(): Boolean
    fun refreshMeasurementNotificationsIfNeeded(reason: String)
    fun scheduleMeasurementWatchdog()

    fun failHandshake(message: String)
    fun cancel2AacResponseTimeout()
    fun start2AacResponseTimeout()
    fun scheduleActivateFailureGraceTimeout()
    fun cancelActivateFailureGraceTimeout()
    fun scheduleAutoReconnect(reason: String)
    fun closeCurrentConnection(updateState: Boolean)

    fun continueWithStoredSessionEvidenceAfterMissingResponse(step: String): Boolean
    fun trySameSensorVerifyRecovery(): Boolean
    fun clearActivateRecovery2AaaSessionStart()
    fun enqueueActivateRecoveryReads()

    /**
     * Omitting refreshIndicationBeforeWrite passes false.
     */
    fun writeProtocolCommand(packet: ByteArray, refreshIndicationBeforeWrite: Boolean = false)
    fun readCharacteristic(characteristicUuid: String)
    /**
     * Both flags default to false, so sendActivate(code) takes neither option.
     */
    fun sendActivate(factoryCode: Int, forceVariantB: Boolean = false, refreshIndicationBeforeWrite: Boolean = false)

    /**
     * Only launchIo takes a suspend block, so suspending calls belong there, not in postMain.
     */
    fun postMain(block: () -> Unit)
    fun launchIo(block: suspend () -> Unit)
}
