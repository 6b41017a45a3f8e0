/*
 * Runs the password handshake with a D3 transmitter over BLE. It first decides whether to verify a
 * password it already has, recover one from the backend, or write a provisioned password to the
 * device, and then sends verify and activate commands and reads the 2AAC indication that answers
 * each one. All handshake progress lives in the shared D3HandshakeState. The bridge supplies
 * session snapshots, stores, protocol writes, timers, and moves between the IO and main threads. A
 * command is recorded as pending before it is written, and then either process2AacResponse or
 * on2AacResponseTimeout consumes it. Backend password calls run on the IO thread, post their
 * result back to the main thread, and are guarded by secretRestoreInFlight.
 */
package com.zenladex.ddot

import android.util.Log
import com.zenladex.ddot.api.DeviceActivationRepository
import com.zenladex.ddot.logging.D3DiagnosticLogger

/**
 * Owns Ddot D3 handshake / set-password / verify / activate ordering and state.
 */
internal class D3HandshakeController(
    private val state: D3HandshakeState,
    internal val bridge: D3HandshakeBridge,
    private val passwordFlow: D3PasswordFlow,
    private val protocolManager: D3ProtocolManager,
    private val deviceActivationRepository: DeviceActivationRepository,
    private val diagnosticLogger: D3DiagnosticLogger? = null,
) {
    /**
     * These read-only views let other components check handshake progress, while all writes to the
     * state go through this controller's methods.
     */
    val pendingCommand: PendingCommand?
        get() = state.pendingCommand

    val awaitingActivateAfterStatus: Boolean
        get() = state.awaitingActivateAfterStatus

    val awaitingActivateRecoveryReads: Boolean
        get() = state.awaitingActivateRecoveryReads

    val secretRestoreInFlight: Boolean
        get() = state.secretRestoreInFlight

    val verifyRecoveryReconnectCount: Int
        get() = state.verifyRecoveryReconnectCount

    val awaitingStreamRecoveryAfterActivate0x0a: Boolean
        get() = state.awaitingStreamRecoveryAfterActivate0x0a

    fun clearForGattDisconnected() {
        // The grace timer is stopped before the state is reset, so the activate-failure grace
        // callback is not left running for a connection that no longer exists.
        bridge.cancelActivateFailureGraceTimeout()
        state.clearForGattDisconnected()
    }

    fun clearForPrepareManualPairing() {
        state.clearForPrepareManualPairing()
    }

    /**
     * This also drops the 2AAA session-start value that the bridge captured for activate recovery.
     * That value is cleared again in recoverFromLostActivateAckIfNeeded before the recovery reads
     * are queued.
     */
    fun clearAfterHandshakeFailed() {
        state.clearForFailHandshake()
        bridge.clearActivateRecovery2AaaSessionStart()
    }

    fun clearAfterMissingSecretBackup() {
        state.clearForMissingSecretBackup()
    }

    /**
     * This resets the once-only latches for the two activate fallbacks, so a new activate attempt
     * can again retry once with the stored factory code and once with variant B. A
     * lastActivateFactoryCode of 0 means that any positive stored code counts as an alternate in
     * the 0x02 path. activateRetryCount is not touched here; it is reset only when an activate is
     * acknowledged.
     */
    fun resetActivateRetryStrategy() {
        state.activateRetriedWithVariantB = false
        state.activateRetriedWithQrFactoryCode = false
        state.lastActivateFactoryCode = 0
    }

    fun beginHandshake(passwordExists: Boolean) {
        // This guard makes the method safe to call again while a command is pending or after
        // activation, so repeated status reads cannot start a second handshake on top of the
        // current one.
        if (state.pendingCommand != null || bridge.sessionSnapshot().handshakeStep == "Activated") {
            D3MeasurementPipelineLog.debug(
                "AUTH_01_HANDSHAKE",
                "skipped pendingCommand=${state.pendingCommand} handshakeStep=${bridge.sessionSnapshot().handshakeStep}",
            )
            return
        }
        // Without a device key, there is no place to save or look up the password. The method only
        // logs a FAIL step and returns, without calling failHandshake, so the session state is
        // left as it was.
        val deviceKey = bridge.currentDeviceKey() ?: run {
            D3MeasurementPipelineLog.step(
                stepCode = "AUTH_01_HANDSHAKE",
                outcome = D3MeasurementPipelineLog.Outcome.FAIL,
                detail = "no_deviceKey (deviceId/bleIdentifier missing); cannot handshake",
            )
            return
        }
        run {
            val deviceKeyValue = deviceKey
            D3MeasurementPipelineLog.step(
                stepCode = "AUTH_01_HANDSHAKE",
                outcome = D3MeasurementPipelineLog.Outcome.OK,
                detail = "start passwordExists=$passwordExists deviceKey=$deviceKeyValue serial=${bridge.currentSerialNumber()} ble=${bridge.sessionSnapshot().deviceAddress}",
            )
        }
        Log.d(
            "D3Ble",
            "beginHandshake passwordExists=$passwordExists deviceKey=$deviceKey serial=${bridge.currentSerialNumber()} " +
                "deviceName=${bridge.sessionSnapshot().deviceName} ble=${bridge.sessionSnapshot().deviceAddress}",
        )
        // The lookup context is used only to list the candidate keys in the warning below. The
        // saved entry is a pair of the storage key and the password.
        val passwordLookupContext = bridge.passwordLookupContext()
        val savedPasswordEntry = bridge.findSavedPasswordWithKey()
        when (
            val beginDecision = D3PasswordPathPolicy.decideBeginHandshake(
                BeginHandshakePolicyInput(
                    passwordExistsOnTransmitter = passwordExists,
                    savedPasswordMatch = savedPasswordEntry?.takeIf { it.second.isNotBlank() },
                    serialNumber = bridge.currentSerialNumber(),
                    backendDeviceId = bridge.sensorStatusStore.deviceId,
                    backendSessionId = bridge.sensorStatusStore.sessionId,
                    isTrueReconnect = bridge.isTrueReconnect(),
                    cachedProvisionedPassword = bridge.serverProvisionedPassword,
                ),
            )
        ) {
            is BeginHandshakePasswordDecision.VerifyWithLocalPassword -> {
                // Every branch of this decision first turns off passive session recovery.
                bridge.setPassiveSessionRecoveryActive(false)
                Log.d(
                    "D3Ble",
                    "beginHandshake saved password found using key=${beginDecision.storageKey}; sending verify command",
                )
                // The device key is written only when it holds nothing yet. This copies a password
                // found under another candidate key onto the device key without overwriting a
                // value that is already stored there.
                if (bridge.passwordStore.loadPassword(deviceKey).isNullOrBlank()) {
                    bridge.passwordStore.savePassword(deviceKey, beginDecision.password)
                }
                startVerifyWithPassword(beginDecision.password, beginDecision.storageKey, "Verifying password")
            }

            BeginHandshakePasswordDecision.VerifyAfterServerFetchOrRestore -> {
                bridge.setPassiveSessionRecoveryActive(false)
                Log.w(
                    "D3Ble",
                    "beginHandshake no saved password found for keys=${passwordFlow.candidatePasswordKeys(passwordLookupContext).joinToString()} ; " +
                        "attempting server fetch then legacy restore",
                )
                val deviceIdForRestore = bridge.sensorStatusStore.deviceId
                // Backend recovery starts only when a backend deviceId is known and no other
                // secret fetch is running. In every other case the user is told that the password
                // is missing.
                if (!deviceIdForRestore.isNullOrBlank() && !state.secretRestoreInFlight) {
                    // The flag is set before the coroutine launches. It is cleared on the IO
                    // thread before the result is posted, so the main-thread handling below runs
                    // after the guard has already been released.
                    state.secretRestoreInFlight = true
                    bridge.updateSession {
                        it.copy(driverMessage = "Recovering password from server…", errorMessage = null)
                    }
                    bridge.launchIo {
                        // Any exception from the repository becomes Unavailable, so network errors
                        // follow the same path as a backend that has no secret.
                        val fetchResult = runCatching { deviceActivationRepository.fetchServerPasswordDetailed(deviceIdForRestore) }
                            .getOrElse { DeviceActivationRepository.FetchServerPasswordResult.Unavailable }
                        // The legacy restore runs only when the direct fetch did not succeed, so a
                        // null restoreResult means the fetch succeeded. For example, a fetch that
                        // returns MissingProvisionedPassword followed by a restore that returns
                        // Success leads to a verify under the key server-restore.
                        val restoreResult = if (fetchResult is DeviceActivationRepository.FetchServerPasswordResult.Success) {
                            null
                        } else {
                            runCatching { deviceActivationRepository.restorePasswordDetailed(deviceIdForRestore) }
                                .getOrElse { DeviceActivationRepository.RestorePasswordResult.Unavailable }
                        }
                        state.secretRestoreInFlight = false
                        bridge.postMain {
                            when (fetchResult) {
                                is DeviceActivationRepository.FetchServerPasswordResult.Success -> {
                                    val serverPassword = fetchResult.password
                                    // The recovered password is cached on the bridge and persisted
                                    // locally, and the reconnect block and required action are
                                    // cleared before the verify starts. This way a successful
                                    // verify leaves no stale prompt.
                                    bridge.serverProvisionedPassword = serverPassword
                                    bridge.persistPasswordLocally(serverPassword)
                                    Log.d("D3Ble", "beginHandshake: recovered D3 password from server deviceId=$deviceIdForRestore")
                                    bridge.clearReconnectPasswordBlock()
                                    bridge.sensorStatusStore.setActionRequired(null)
                                    bridge.updateSession {
                                        it.copy(driverMessage = "Verifying recovered password", errorMessage = null)
                                    }
                                    startVerifyWithPassword(serverPassword, "server-password", "Verifying server password")
                                }
                                DeviceActivationRepository.FetchServerPasswordResult.AuthFailed -> {
                                    // When the account session has expired, the bridge's reconnect
                                    // failure handler takes over. No verify is sent in this case.
                                    bridge.handleReconnectAuthOrBackendFailure("Account session expired during auto-reconnect.")
                                }
                                DeviceActivationRepository.FetchServerPasswordResult.MissingProvisionedPassword,
                                DeviceActivationRepository.FetchServerPasswordResult.Unavailable -> {
                                    when (restoreResult) {
                                        is DeviceActivationRepository.RestorePasswordResult.Success -> {
                                            val restoredPassword = restoreResult.password
                                            bridge.serverProvisionedPassword = restoredPassword
                                            bridge.persistPasswordLocally(restoredPassword)
                                            Log.d("D3Ble", "beginHandshake: restored D3 password from backend deviceId=$deviceIdForRestore")
                                            bridge.clearReconnectPasswordBlock()
                                            bridge.sensorStatusStore.setActionRequired(null)
                                            bridge.updateSession {
                                                it.copy(driverMessage = "Verifying restored password", errorMessage = null)
                                            }
                                            startVerifyWithPassword(restoredPassword, "server-restore", "Verifying restored password")
                                        }
                                        DeviceActivationRepository.RestorePasswordResult.AuthFailed -> {
                                            bridge.handleReconnectAuthOrBackendFailure("Account session expired during auto-reconnect.")
                                        }
                                        // Null cannot occur in this branch, because the restore
                                        // always runs when the fetch did not succeed. It is listed
                                        // only so the when covers every case. These outcomes show
                                        // an error message and do not fail the handshake.
                                        null, DeviceActivationRepository.RestorePasswordResult.MissingBackup, DeviceActivationRepository.RestorePasswordResult.Unavailable -> {
                                            bridge.updateSession {
                                                it.copy(
                                                    driverMessage = "No local password. Server recovery unavailable.",
                                                    errorMessage = "BLE reconnect could not recover D3 password from the server.",
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // This is reached when no backend deviceId is known or when a secret fetch is
                    // already running.
                    bridge.updateSession {
                        it.copy(
                            driverMessage = "BLE connected but password missing",
                            errorMessage = "BLE connected but password missing",
                        )
                    }
                }
            }

            // Only messages are set here. There is no failHandshake call, so no pending state
            // changes.
            BeginHandshakePasswordDecision.ReconnectFailedMissingPassword -> {
                bridge.setPassiveSessionRecoveryActive(false)
                bridge.updateSession {
                    it.copy(
                        driverMessage = "BLE reconnect failed missing password",
                        errorMessage = "BLE reconnect failed missing password",
                    )
                }
            }

            is BeginHandshakePasswordDecision.SetPasswordWithCachedProvision -> {
                bridge.setPassiveSessionRecoveryActive(false)
                // The serial number is needed to build the set-password packet.
                val serialNumber = bridge.currentSerialNumber() ?: run {
                    bridge.failHandshake("Serial number is required before password setup.")
                    return
                }
                Log.d(
                    "D3Ble",
                    "beginHandshake no password on device; sending set-password command with provisioned password serial=$serialNumber deviceId=${bridge.sensorStatusStore.deviceId}",
                )
                val packet = passwordFlow.buildSetPasswordPacket(beginDecision.password, serialNumber)
                // If the packet cannot be built, the handshake fails before any state changes, so
                // the pending password and the cached provision are left untouched.
                if (packet == null) {
                    bridge.failHandshake("Unable to build set-password command.")
                    return
                }
                // The password is held as pending until the set-password acknowledgement arrives,
                // and only then is it saved under the device key. Clearing
                // serverProvisionedPassword means the cached provision is used for only one
                // set-password write.
                state.pendingPassword = beginDecision.password
                bridge.serverProvisionedPassword = null
                state.pendingCommand = PendingCommand.SetPassword
                // The verify-recovery settings are reset so that nothing left over from an earlier
                // verify applies to this set-password stage.
                state.allowMissingVerifyAckRecovery = false
                state.verifyRetryCount = 0
                bridge.updateSession {
                    it.copy(
                        handshakeStep = "Setting password",
                        driverMessage = "Provisioning D3 password",
                        errorMessage = null,
                    )
                }
                bridge.writeProtocolCommand(packet)
            }

            BeginHandshakePasswordDecision.MustProvisionFromBackend -> {
                bridge.setPassiveSessionRecoveryActive(false)
                val serialNumber = bridge.currentSerialNumber() ?: run {
                    bridge.failHandshake("Serial number is required before password setup.")
                    return
                }
                // The backend is asked to create a password for a sensor that has none yet. The
                // outcome arrives asynchronously.
                recoverProvisionedPasswordForNewSensor(serialNumber)
            }

            BeginHandshakePasswordDecision.FailMissingBackendForProvision -> {
                bridge.setPassiveSessionRecoveryActive(false)
                bridge.failHandshake("Provisioned D3 password missing for new sensor.")
            }

            BeginHandshakePasswordDecision.FailSerialRequired -> {
                bridge.setPassiveSessionRecoveryActive(false)
                bridge.failHandshake("Serial number is required before password setup.")
            }
        }
    }

    /**
     * This requests a newly provisioned password from the backend and then verifies it, unless a
     * set-password command is already pending. It needs a backend device and session that the
     * policy accepts.
     */
    private fun recoverProvisionedPasswordForNewSensor(serialNumber: String) {
        val deviceIdForProvision = bridge.sensorStatusStore.deviceId
        val sessionIdForProvision = bridge.sensorStatusStore.sessionId
        if (
            !D3PasswordPathPolicy.canProvisionNewSensorPasswordAfterActivate(
                deviceIdForProvision,
                sessionIdForProvision,
            )
        ) {
            bridge.failHandshake("Provisioned D3 password missing for new sensor.")
            return
        }
        // These non-null assertions assume the policy returned true only when both ids are
        // present. The ids are trimmed before they are sent to the backend.
        val deviceId = deviceIdForProvision!!.trim()
        val sessionId = sessionIdForProvision!!.trim()
        // A second request is skipped without any message while a secret fetch or an activation is
        // in progress. This avoids two backend provision calls for the same sensor.
        if (state.secretRestoreInFlight || bridge.isActivationInFlight()) {
            return
        }
        state.secretRestoreInFlight = true
        bridge.updateSession {
            it.copy(driverMessage = "Provisioning D3 password from server…", errorMessage = null)
        }
        bridge.launchIo {
            // The QR payload and the BLE identifier are read at the moment the request runs. The
            // live GATT address is preferred, and the stored bleIdentifier is the fallback.
            val qrPayload = bridge.sensorStatusStore.lastQrPayload
            val gattAddress = bridge.sessionSnapshot().deviceAddress ?: bridge.sensorStatusStore.bleIdentifier
            val provisioned = when (
                val result = deviceActivationRepository.provisionPassword(
                    deviceId = deviceId,
                    sessionId = sessionId,
                    serialNumber = serialNumber,
                    qrPayload = qrPayload,
                    bleIdentifier = gattAddress,
                )
            ) {
                is DeviceActivationRepository.ProvisionPasswordResult.Success -> result.password
                DeviceActivationRepository.ProvisionPasswordResult.Unavailable -> null
            }
            state.secretRestoreInFlight = false
            bridge.postMain {
                // A null result (Unavailable) and a blank password are both treated as a
                // provisioning failure.
                if (provisioned.isNullOrBlank()) {
                    bridge.failHandshake("Provisioned D3 password missing for new sensor. Check backend provisioning.")
                    return@postMain
                }
                // The password is cached and persisted before any command is sent, so later paths
                // such as a set-password acknowledgement or a server restore can find it.
                bridge.serverProvisionedPassword = provisioned
                bridge.persistPasswordLocally(provisioned)
                bridge.updateSession {
                    it.copy(driverMessage = "Provisioned D3 password received from server.", errorMessage = null)
                }
                // If a set-password command is already pending, its acknowledgement handler will
                // start the verify, so no second command is sent from here.
                if (bridge.currentDeviceKey() != null && state.pendingCommand == PendingCommand.SetPassword) {
                    return@postMain
                }
                // A verify starts only when nothing is pending and no generated password is
                // waiting. When a verify or an activate is already in progress, the password is
                // just stored.
                if (state.pendingCommand == null && state.pendingPassword.isNullOrBlank()) {
                    startVerifyWithPassword(provisioned, "server-password", "Verifying server password")
                }
            }
        }
    }

    /**
     * Handles the case where a status read reports that a password exists while SetPassword is
     * still pending, meaning the write took effect but its acknowledgement was lost. It returns
     * true only when it has resumed with a verify, and false when there is nothing to recover or
     * the data is missing.
     */
    fun recoverFromLostSetPasswordAckIfNeeded(passwordExists: Boolean): Boolean {
        if (!passwordExists || state.pendingCommand != PendingCommand.SetPassword) {
            return false
        }
        val pendingPassword = state.pendingPassword
        if (pendingPassword.isNullOrBlank()) {
            Log.w("D3Ble", "Password now exists on transmitter, but pending generated password is missing; staying in current handshake state")
            return false
        }
        val deviceKey = bridge.currentDeviceKey()
        if (deviceKey.isNullOrBlank()) {
            Log.w("D3Ble", "Password now exists on transmitter, but device key is missing; cannot recover lost set-password acknowledgement")
            return false
        }

        Log.w("D3Ble", "Recovering from lost set-password acknowledgement: transmitter now reports passwordExists=true while pendingCommand=SetPassword; resuming verify with generated password")
        // The pending password is saved under the device key first, in the same way as the normal
        // set-password acknowledgement path, so that a successful verify leaves it stored.
        bridge.passwordStore.savePassword(deviceKey, pendingPassword)
        startVerifyWithPassword(pendingPassword, deviceKey, "Verifying password")
        return true
    }

    /**
     * This is the timer callback for a missing 2AAC indication. A null step means the wait was
     * already cleared, and a missing pending command means there is nothing to recover. In both
     * cases the method exits without touching the connection.
     */
    fun on2AacResponseTimeout() {
        val stepWhenFired = state.pending2AacStep
        if (stepWhenFired == null) {
            Log.w("D3Ble", "2AAC response timeout runnable fired but pending2AacStep=null (cleared elsewhere?); skipping")
            return
        }
        val commandWhenFired = state.pendingCommand
        if (commandWhenFired == null) {
            Log.w("D3Ble", "2AAC response timeout runnable fired step=$stepWhenFired but pendingCommand=null; skipping")
            state.pending2AacStep = null
            return
        }

        D3MeasurementPipelineLog.step(
            stepCode = "AUTH_06_2AAC_TIMEOUT",
            outcome = D3MeasurementPipelineLog.Outcome.WARN,
            detail = "no_2AAC_indication_within_window step=$stepWhenFired command=$commandWhenFired " +
                "serial=${bridge.currentSerialNumber()} ble=${bridge.sessionSnapshot().deviceAddress}",
        )
        Log.w(
            "D3Ble",
            "2AAC response timeout step=$stepWhenFired command=$commandWhenFired serial=${bridge.currentSerialNumber()} ble=${bridge.sessionSnapshot().deviceAddress}",
        )
        diagnosticLogger?.warn(
            category = "ble_handshake",
            message = "2aac_response_timeout",
            meta = mapOf(
                "step" to stepWhenFired,
                "command" to commandWhenFired.name,
                "ble" to (bridge.sessionSnapshot().deviceAddress ?: ""),
            ),
        )
        // The step is cleared before any retry, so a retry can set up a fresh wait and this
        // timeout does not get handled twice.
        state.pending2AacStep = null

        // Retry once, then try the recovery paths in order; an accepted path ends the timeout handling.
        when (commandWhenFired) {
            // The verify recovery paths are tried in this order: one resend, lost-acknowledgement
            // recovery (which needs a backend deviceId), continuation from stored session
            // evidence, a same-sensor reconnect, and one server password restore. The first path
            // that returns true ends the timeout handling.
            PendingCommand.VerifyPassword -> {
                Log.w("D3Ble", "VerifyPassword 2AAC timeout: attempting retry then recovery verifyRetryCount=${state.verifyRetryCount} MAX_VERIFY_RETRIES=1 allowMissingVerifyAckRecovery=${state.allowMissingVerifyAckRecovery} verifyRecoveryReconnectCount=${state.verifyRecoveryReconnectCount}")
                if (retryVerifyPasswordAfterMissingResponse()) {
                    Log.w("D3Ble", "VerifyPassword 2AAC timeout: retry accepted, verify will be resent with indication refresh")
                    return
                } else if (recoverFromLostVerifyAckIfNeeded()) {
                    Log.w("D3Ble", "VerifyPassword 2AAC timeout: proceeding with post-verify status recovery")
                    return
                } else if (bridge.continueWithStoredSessionEvidenceAfterMissingResponse("VerifyPassword")) {
                    Log.w(
                        "D3Ble",
                        "VerifyPassword 2AAC timeout: stored-lifecycle continuation accepted after missing indication " +
                            "key=${state.lastVerifyPasswordKey} serial=${bridge.currentSerialNumber()} " +
                            "ble=${bridge.sessionSnapshot().deviceAddress}",
                    )
                    return
                } else if (bridge.trySameSensorVerifyRecovery()) {
                    Log.w("D3Ble", "VerifyPassword 2AAC timeout: same-sensor recovery accepted, will reconnect fresh")
                    return
                } else if (tryServerPasswordRestoreForVerify()) {
                    Log.w("D3Ble", "VerifyPassword 2AAC timeout: server password restore started")
                    return
                } else {
                    Log.w("D3Ble", "VerifyPassword 2AAC timeout: all recovery paths exhausted sameSensorRecoveryDenied=true protocolBypassDenied=true serial=${bridge.currentSerialNumber()} ble=${bridge.sessionSnapshot().deviceAddress} deviceId=${bridge.sensorStatusStore.deviceId} (NOT setting Re-pair required)")
                }
            }
            // The activate recovery paths are tried in this order: one resend, continuation from
            // stored session evidence, and status reads that check activation. The last path
            // declines only when the backend device or session id is missing.
            PendingCommand.Activate -> {
                Log.w("D3Ble", "Activate 2AAC timeout: attempting retry then recovery activateRetryCount=${state.activateRetryCount} MAX_ACTIVATE_RETRIES=1")
                if (retryActivateAfterMissingResponse()) {
                    Log.w("D3Ble", "Retrying Activate after missing 2AAC response")
                    return
                } else if (bridge.continueWithStoredSessionEvidenceAfterMissingResponse("Activate")) {
                    Log.w("D3Ble", "Activate 2AAC timeout: stored-lifecycle continuation accepted, staying connected")
                    return
                } else if (recoverFromLostActivateAckIfNeeded()) {
                    Log.w("D3Ble", "Recovering from lost activate acknowledgement")
                    return
                } else {
                    Log.w("D3Ble", "Activate 2AAC timeout: recovery denied deviceId=${bridge.sensorStatusStore.deviceId} serial=${bridge.currentSerialNumber()} ble=${bridge.sessionSnapshot().deviceAddress} (NOT setting Re-pair required)")
                }
            }
            else -> Unit
        }

        // This is reached when every recovery path declined, and also for a SetPassword timeout,
        // which has no recovery path. If there is no recent measurement or status evidence, the
        // connection is closed and an auto-reconnect is scheduled.
        if (!bridge.hasRecentLiveMeasurementEvidence() && !bridge.hasRecentStatusEvidence()) {
            bridge.failHandshake("Device did not respond during reconnect handshake.")
            bridge.closeCurrentConnection(updateState = true)
            bridge.scheduleAutoReconnect("2AAC response timeout ($stepWhenFired)")
            return
        }

        // Prefer live 2AA7 evidence over recent 2AA9 status evidence.
        val connectSource = if (bridge.hasRecentLiveMeasurementEvidence()) "live_2aa7" else "recent_2aa9"
        Log.w(
            "D3Ble",
            "2AAC timeout ignored: $connectSource evidence present step=$stepWhenFired " +
                "ble=${bridge.sessionSnapshot().deviceAddress}",
        )
        diagnosticLogger?.info(
            category = "ble_reconnect",
            message = when (connectSource) {
                "live_2aa7" -> "status_connected_from_live_2aa7"
                else -> "status_connected_from_recent_2aa9"
            },
            meta = mapOf("step" to stepWhenFired, "ble" to (bridge.sessionSnapshot().deviceAddress ?: "")),
        )
        // With recent evidence, the session is treated as activated even though no 2AAC indication
        // arrived. This also applies when the command that timed out was SetPassword. Pending
        // flags and timers are cleared first, then the session is marked Connected, and then
        // streaming is armed.
        clearForLiveMeasurementAuthority()
        bridge.cancel2AacResponseTimeout()
        bridge.reconnectCoordinator.markReconnectSucceeded()
        bridge.updateSession {
            it.copy(
                handshakeStep = "Activated",
                state = BleConnectionState.Connected,
                driverMessage = "Connected",
                d3AttentionReason = null,
                errorMessage = null,
            )
        }
        // Only the BLE address, the Connected label and the serial number are passed in. All other
        // arguments are null.
        bridge.sensorStatusStore.updateFromActivate(
            null,
            bridge.sessionSnapshot().deviceAddress,
            null,
            "Connected",
            bridge.currentSerialNumber(),
            null,
            null,
            null,
        )
        bridge.armStreamingAfterActivation("$connectSource after 2AAC timeout")
    }

    /**
     * Resends the verify once per verify attempt. startVerifyWithPassword and the server restore
     * path reset verifyRetryCount to 0. For example, on the first timeout the count goes from 0 to
     * 1 and the verify is resent; on the next timeout this returns false and the other recovery
     * paths run.
     */
    private fun retryVerifyPasswordAfterMissingResponse(): Boolean {
        if (state.pendingCommand != PendingCommand.VerifyPassword || state.verifyRetryCount >= 1) {
            return false
        }

        val savedPasswordEntry = bridge.findSavedPasswordWithKey()
        // A saved entry is required even when lastVerifyPasswordValue will be resent, because the
        // entry's key is what gets recorded as the key for the retry.
        if (savedPasswordEntry == null) {
            Log.w("D3Ble", "Skipping verify retry after missing 2AAC response because no saved password is available for keys=${passwordFlow.candidatePasswordKeys(bridge.passwordLookupContext()).joinToString()}")
            return false
        }
        val (matchedKey, savedPassword) = savedPasswordEntry
        // The password that was last sent is preferred over the saved one, so a server-restored or
        // generated password is retried as it is.
        val passwordToRetry = state.lastVerifyPasswordValue ?: savedPassword
        val packet = passwordFlow.buildVerifyPasswordPacket(passwordToRetry)
        if (packet == null) {
            Log.w("D3Ble", "Skipping verify retry after missing 2AAC response because verify packet build failed")
            return false
        }

        state.verifyRetryCount += 1
        state.lastVerifyPasswordKey = matchedKey
        state.lastVerifyPasswordValue = passwordToRetry
        // The custom key is updated before the write, in the same order as
        // startVerifyWithPassword.
        bridge.securityUpdateCustomKey(passwordToRetry)
        bridge.updateSession {
            it.copy(
                handshakeStep = "Verifying password",
                driverMessage = "Retrying password verification",
            )
        }
        Log.w(
            "D3Ble",
            "Retrying VerifyPassword after missing 2AAC response attempt=${state.verifyRetryCount}/1 matchedKey=$matchedKey serial=${bridge.currentSerialNumber()} ble=${bridge.sessionSnapshot().deviceAddress}",
        )
        bridge.writeProtocolCommand(packet, refreshIndicationBeforeWrite = bridge.shouldRefresh2AacBeforeVerifyWrite())
        return true
    }

    /**
     * Starts one server password restore for a verify that timed out. It returns true as soon as
     * the IO work is launched, and the result is applied later on the main thread. The
     * verifyServerRestoreAttempted latch allows only one attempt until
     * clearVerifyServerRestoreAttempted is called. The deviceId is checked only for null.
     */
    private fun tryServerPasswordRestoreForVerify(): Boolean {
        if (state.pendingCommand != PendingCommand.VerifyPassword) return false
        val deviceId = bridge.sensorStatusStore.deviceId ?: return false
        if (state.secretRestoreInFlight || state.verifyServerRestoreAttempted) return false
        state.verifyServerRestoreAttempted = true
        state.secretRestoreInFlight = true
        bridge.updateSession {
            it.copy(driverMessage = "Trying server password restore", errorMessage = null)
        }
        bridge.launchIo {
            val fetchResult = runCatching { deviceActivationRepository.fetchServerPasswordDetailed(deviceId) }
                .getOrElse { DeviceActivationRepository.FetchServerPasswordResult.Unavailable }
            val restoreResult = if (fetchResult is DeviceActivationRepository.FetchServerPasswordResult.Success) {
                null
            } else {
                runCatching { deviceActivationRepository.restorePasswordDetailed(deviceId) }
                    .getOrElse { DeviceActivationRepository.RestorePasswordResult.Unavailable }
            }
            state.secretRestoreInFlight = false
            bridge.postMain {
                // The direct fetch wins when it succeeds. Otherwise the legacy restore result is
                // used. Auth failures stop here, and every other outcome yields null.
                val serverPassword = when (fetchResult) {
                    is DeviceActivationRepository.FetchServerPasswordResult.Success -> fetchResult.password
                    DeviceActivationRepository.FetchServerPasswordResult.AuthFailed -> {
                        Log.w("D3Ble", "VerifyPassword server restore: auth failed deviceId=$deviceId")
                        bridge.handleReconnectAuthOrBackendFailure("Account session expired during D3 password recovery.")
                        return@postMain
                    }
                    DeviceActivationRepository.FetchServerPasswordResult.MissingProvisionedPassword,
                    DeviceActivationRepository.FetchServerPasswordResult.Unavailable -> {
                        when (restoreResult) {
                            is DeviceActivationRepository.RestorePasswordResult.Success -> restoreResult.password
                            DeviceActivationRepository.RestorePasswordResult.AuthFailed -> {
                                Log.w("D3Ble", "VerifyPassword legacy restore: auth failed deviceId=$deviceId")
                                bridge.handleReconnectAuthOrBackendFailure("Account session expired during D3 password recovery.")
                                return@postMain
                            }
                            null, DeviceActivationRepository.RestorePasswordResult.MissingBackup, DeviceActivationRepository.RestorePasswordResult.Unavailable -> null
                        }
                    }
                }
                // If no password is available, only a message is shown. The handshake is not
                // failed, so the existing reconnect handling keeps control.
                if (serverPassword.isNullOrBlank()) {
                    Log.w("D3Ble", "VerifyPassword server restore: no password from server deviceId=$deviceId")
                    bridge.updateSession {
                        it.copy(
                            driverMessage = "Server password restore unavailable",
                            errorMessage = "Could not restore D3 password from the server.",
                        )
                    }
                    return@postMain
                }
                Log.w("D3Ble", "Retrying VerifyPassword after 2AAC timeout using server-restored password deviceId=$deviceId")
                bridge.serverProvisionedPassword = serverPassword
                bridge.persistPasswordLocally(serverPassword)
                // The verify-recovery reconnect backoff, the password block and the required
                // action are all cleared, so a successful verify with the restored password starts
                // from a clean state.
                bridge.clearVerifyRecoveryReconnectBackoff()
                bridge.clearReconnectPasswordBlock()
                bridge.sensorStatusStore.setActionRequired(null)
                bridge.updateSession {
                    it.copy(
                        handshakeStep = "Verifying password",
                        driverMessage = "Verifying server-restored password",
                        errorMessage = null,
                    )
                }
                val packet = passwordFlow.buildVerifyPasswordPacket(serverPassword)
                if (packet == null) {
                    bridge.failHandshake("Unable to build verify-password command after server restore.")
                    return@postMain
                }
                state.lastVerifyPasswordKey = "server-password"
                state.lastVerifyPasswordValue = serverPassword
                // The fields are set the same way as in startVerifyWithPassword, except that
                // lost-acknowledgement recovery is turned off. A timeout after this point can
                // still retry once, because verifyRetryCount is reset to 0.
                state.verifySwappedPasswordAttempted = false
                bridge.securityUpdateCustomKey(serverPassword)
                state.pendingCommand = PendingCommand.VerifyPassword
                state.allowMissingVerifyAckRecovery = false
                state.verifyRetryCount = 0
                bridge.writeProtocolCommand(packet, refreshIndicationBeforeWrite = bridge.shouldRefresh2AacBeforeVerifyWrite())
            }
        }
        return true
    }

    /**
     * Every verify start goes through this method. The packet is built first, so a build failure
     * leaves the state untouched. The pending command and password are then recorded before the
     * write, so that process2AacResponse and the timeout handler see VerifyPassword.
     */
    fun startVerifyWithPassword(password: String, matchedKey: String, handshakeStep: String) {
        val packet = passwordFlow.buildVerifyPasswordPacket(password)
        if (packet == null) {
            bridge.failHandshake("Unable to build verify-password command.")
            return
        }
        state.lastVerifyPasswordKey = matchedKey
        state.lastVerifyPasswordValue = password
        state.verifySwappedPasswordAttempted = false
        bridge.securityUpdateCustomKey(password)
        state.pendingCommand = PendingCommand.VerifyPassword
        // Lost-acknowledgement recovery is allowed only when a backend deviceId exists.
        state.allowMissingVerifyAckRecovery = !bridge.sensorStatusStore.deviceId.isNullOrBlank()
        state.verifyRetryCount = 0
        bridge.updateSession {
            it.copy(
                handshakeStep = handshakeStep,
                driverMessage = if (handshakeStep == "Verifying password") "Verifying password" else it.driverMessage,
            )
        }
        Log.d(
            "D3Ble",
            "startVerifyWithPassword matchedKey=$matchedKey allowMissingVerifyAckRecovery=${state.allowMissingVerifyAckRecovery} " +
                "deviceId=${bridge.sensorStatusStore.deviceId} serial=${bridge.currentSerialNumber()} ble=${bridge.sessionSnapshot().deviceAddress}",
        )
        bridge.writeProtocolCommand(packet, refreshIndicationBeforeWrite = bridge.shouldRefresh2AacBeforeVerifyWrite())
    }

    /**
     * Resends the activate once. activateRetryCount is reset only when an activate is
     * acknowledged. The factory code is chosen again from the live BLE status and the persisted
     * code, with a missing value passed as 0.
     */
    private fun retryActivateAfterMissingResponse(): Boolean {
        if (state.pendingCommand != PendingCommand.Activate || state.activateRetryCount >= 1) {
            return false
        }

        val sessionState = bridge.sessionSnapshot()
        val activationFactoryCode = D3ActivationFlow.factoryCodeForActivateAfterVerify(
            statusFactoryCode = sessionState.factoryCode ?: 0,
            persistedFactoryCode = bridge.sensorStatusStore.factoryCode ?: 0,
            preferPersistedFactoryOverBleStatus = bridge.sensorStatusStore.preferPersistedFactoryCodeForActivate,
        )
        state.activateRetryCount += 1
        bridge.updateSession {
            it.copy(
                handshakeStep = "Activating",
                driverMessage = "Retrying transmitter activation",
            )
        }
        Log.w("D3Ble", "Retrying Activate after missing 2AAC response attempt=${state.activateRetryCount}/1 factoryCode=${bridge.logFactoryCode(activationFactoryCode)} serial=${bridge.currentSerialNumber()} ble=${bridge.sessionSnapshot().deviceAddress}")
        bridge.sendActivate(activationFactoryCode)
        return true
    }

    /**
     * Handles a missing activate acknowledgement by queuing 2AAA and 2AA9 reads instead of
     * assuming activation succeeded. It returns true whenever a backend device id and session id
     * exist, even though the reads decide the outcome later.
     */
    private fun recoverFromLostActivateAckIfNeeded(): Boolean {
        val deviceId = bridge.sensorStatusStore.deviceId
        val sessionId = bridge.sensorStatusStore.sessionId
        if (deviceId.isNullOrBlank() || sessionId.isNullOrBlank()) {
            Log.w("D3Ble", "Activate recovery DENIED: no backend device/session deviceId=$deviceId sessionId=$sessionId")
            return false
        }

        // Do not declare activation from backend session existence alone. Verify with live/status reads first.
        Log.w(
            "D3Ble",
            "Post-activate recovery: reading 2AAA/2AA9 to verify activation deviceId=$deviceId serial=${bridge.currentSerialNumber()} ble=${bridge.sessionSnapshot().deviceAddress}",
        )
        // The recovery flag is set and the 2AAA session start is cleared before the reads are
        // queued, so the read results are checked against fresh recovery state. The pending
        // command and the timer are cleared so that no second timeout fires for this activate.
        state.awaitingActivateRecoveryReads = true
        bridge.clearActivateRecovery2AaaSessionStart()
        state.pendingCommand = null
        bridge.cancel2AacResponseTimeout()
        bridge.enqueueActivateRecoveryReads()
        return true
    }

    /**
     * Continues as if the verify succeeded when its acknowledgement was lost, which is allowed
     * only while allowMissingVerifyAckRecovery is set. The session is shown as Connected
     * immediately. The rest of the work is posted to the main thread and follows the verify
     * success path with the reason verify-recovery, except that the password is not persisted
     * locally here.
     */
    private fun recoverFromLostVerifyAckIfNeeded(): Boolean {
        if (state.pendingCommand != PendingCommand.VerifyPassword || !state.allowMissingVerifyAckRecovery) {
            return false
        }

        Log.w("D3Ble", "Recovering from lost verify-password acknowledgement; proceeding with backup/status read for current sensor")
        bridge.updateSession {
            it.copy(
                handshakeStep = "Reading live BLE status",
                state = BleConnectionState.Connected,
                driverMessage = "Password verification not acknowledged. Reading live BLE status...",
                d3AttentionReason = null,
                errorMessage = null,
            )
        }
        bridge.postMain {
            bridge.confirmVerifiedPasswordAsync()
            bridge.reconnectCoordinator.clearManualPairBlock()
            bridge.sensorStatusStore.clearRePairRequiredWhenBackupVerified()
            state.allowMissingVerifyAckRecovery = false
            state.verifyRetryCount = 0
            state.pendingPassword = null
            state.pendingCommand = null
            // This marks that an activate is expected after the status read that the bridge queues
            // next.
            state.awaitingActivateAfterStatus = true
            bridge.updateSession {
                it.copy(
                    handshakeStep = "Reading factory code",
                    driverMessage = "Password accepted. Reading transmitter setup...",
                )
            }
            Log.d("D3Ble", "Post-verify recovery: proceeding to 2AA9 for factory code then activate")
            bridge.queuePostVerifySetupAndReadStatus("verify-recovery")
        }
        return true
    }

    /**
     * Handles a 2AAC indication for the pending command, and ignores it when nothing is pending.
     * The parse context depends on the command: SetPassword has its own context, while
     * VerifyPassword and Activate share one.
     */
    fun process2AacResponse(value: ByteArray) {
        when (val pending = state.pendingCommand) {
            is PendingCommand -> {
                val responseContext = when (pending) {
                    PendingCommand.SetPassword -> D3ProtocolManager.ResponseContext.SetPassword
                    PendingCommand.VerifyPassword,
                    PendingCommand.Activate,
                    -> D3ProtocolManager.ResponseContext.VerifyOrActivate
                }
                val debugResponse = protocolManager.parse2AacResponseDebug(value, responseContext)
                // An indication that cannot be parsed leaves the timeout running, so
                // on2AacResponseTimeout can still retry or recover if no valid indication follows.
                if (debugResponse == null) {
                    val rawHex = value.joinToString("") { "%02x".format(it.toInt() and 0xff) }
                    D3MeasurementPipelineLog.step(
                        stepCode = "AUTH_05_2AAC_INDICATION",
                        outcome = D3MeasurementPipelineLog.Outcome.WARN,
                        detail = "2AAC_parse_failed command=$pending raw=$rawHex bytes=${value.size}; timeout still active",
                    )
                    Log.w("D3Ble", "Unable to parse 2AAC indication for command=$pending raw=$rawHex; keeping timeout active")
                    return
                }

                // The timeout is cancelled only after a successful parse.
                bridge.cancel2AacResponseTimeout()
                D3MeasurementPipelineLog.step(
                    stepCode = "AUTH_05_2AAC_INDICATION",
                    outcome = D3MeasurementPipelineLog.Outcome.OK,
                    detail = "2AAC_ok command=$pending opcode=0x${debugResponse.opcode.toString(16)} status=0x${debugResponse.status.toString(16)} success=${debugResponse.success}",
                )
                Log.d(
                    "D3Ble",
                    "decoded 2AAC command=$pending raw=${debugResponse.rawHex} decrypted=${debugResponse.decryptedHex ?: "plain"} " +
                        "opcode=0x${debugResponse.opcode.toString(16)} status=0x${debugResponse.status.toString(16)} success=${debugResponse.success}",
                )
                // A plain Parsed2AacResponse is rebuilt from the debug result, so the branches
                // below use only the opcode, the status and the success flag.
                val parsed = D3ProtocolManager.Parsed2AacResponse(
                    opcode = debugResponse.opcode,
                    status = debugResponse.status,
                    success = debugResponse.success,
                )
                when (pending) {
                    PendingCommand.SetPassword -> {
                        // A failed set-password fails the handshake and reports the status in
                        // decimal. On success, the generated password is saved under the device
                        // key and cleared from the state before the verify starts.
                        if (!parsed.success) {
                            bridge.failHandshake("Set-password failed (${parsed.status}).")
                            return
                        }
                        val deviceKey = bridge.currentDeviceKey()
                        if (deviceKey == null) {
                            bridge.failHandshake("Unable to save D3 password.")
                            return
                        }
                        val generatedPassword = state.pendingPassword
                        if (generatedPassword == null) {
                            bridge.failHandshake("Generated D3 password missing.")
                            return
                        }
                        bridge.passwordStore.savePassword(deviceKey, generatedPassword)
                        state.pendingPassword = null
                        startVerifyWithPassword(generatedPassword, deviceKey, "Verifying password")
                    }

                    PendingCommand.VerifyPassword -> {
                        bridge.setPassiveSessionRecoveryActive(false)
                        if (!parsed.success) {
                            // The code treats status 0x04 as an incorrect password. The handshake
                            // fails on any failure status, and for 0x04 the missing secret backup
                            // handling runs afterwards to require re-pairing.
                            val wrongPassword = parsed.status == 0x04
                            Log.w("D3Ble", "VerifyPassword explicit failure status=0x${parsed.status.toString(16)} wrongPassword=$wrongPassword")
                            state.allowMissingVerifyAckRecovery = false
                            state.verifyRetryCount = 0
                            state.verifyRecoveryReconnectCount = 0
                            bridge.failHandshake("Password verification failed (${parsed.status}).")
                            if (wrongPassword) {
                                Log.w("D3Ble", "VerifyPassword 0x04 incorrect password; setting Re-pair required")
                                bridge.handleMissingSecretBackup()
                            }
                            return
                        }
                        state.verifyRecoveryReconnectCount = 0
                        // Only a four-digit numeric password is persisted locally. For example,
                        // 1234 is saved, while 12345 or 12a4 are skipped.
                        state.lastVerifyPasswordValue?.takeIf { it.length == 4 && it.all(Char::isDigit) }?.let(bridge::persistPasswordLocally)
                        bridge.confirmVerifiedPasswordAsync()
                        state.allowMissingVerifyAckRecovery = false
                        state.verifyRetryCount = 0
                        state.pendingCommand = null
                        // The activate is not sent from here. This flag marks that the activate
                        // should follow the status read queued below, which supplies the factory
                        // code.
                        state.awaitingActivateAfterStatus = true
                        bridge.updateSession {
                            it.copy(
                                handshakeStep = "Reading factory code",
                                driverMessage = "Password accepted. Reading transmitter setup...",
                            )
                        }
                        bridge.queuePostVerifySetupAndReadStatus("verify-ack")
                    }

                    PendingCommand.Activate -> {
                        bridge.setPassiveSessionRecoveryActive(false)
                        // The code treats status 0x04 as already activated and continues. Every
                        // other failure goes through the fallbacks below.
                        if (!parsed.success && parsed.status != 0x04) {
                            if (parsed.status == 0x02) {
                                // For status 0x02, the stored factory code is tried once if it is
                                // positive and differs from the code last sent. For example, if
                                // the last code sent was 3 and the stored code is 7, the activate
                                // is resent with 7. A later 0x02 skips this step because the latch
                                // is set.
                                val alternateFactoryCode = bridge.sensorStatusStore.factoryCode
                                    ?.takeIf { it > 0 && it != state.lastActivateFactoryCode }
                                if (alternateFactoryCode != null && !state.activateRetriedWithQrFactoryCode) {
                                    state.activateRetriedWithQrFactoryCode = true
                                    Log.w("D3Ble", "Activate returned 0x02 calibration-code error; retrying automatically with QR/persisted factory code=${bridge.logFactoryCode(alternateFactoryCode)}")
                                    bridge.sendActivate(alternateFactoryCode)
                                    return
                                }
                            }
                            // If there is no usable alternate code or that retry has already been
                            // used, variant B is sent once with the last factory code.
                            if (parsed.status == 0x02 && !state.activateRetriedWithVariantB) {
                                // Retry once with the alternate activate payload.
                                state.activateRetriedWithVariantB = true
                                bridge.sendActivate(
                                    factoryCode = state.lastActivateFactoryCode,
                                    forceVariantB = true,
                                )
                                return
                            }
                            val stillHasBackendSession = !bridge.sensorStatusStore.deviceId.isNullOrBlank() &&
                                !bridge.sensorStatusStore.sessionId.isNullOrBlank()
                            // The policy decides whether this failure should wait for live data
                            // instead of ending the handshake. Its inputs are the status, whether
                            // guided pairing is in progress, whether backend ids exist, and
                            // whether BLE is connected.
                            if (D3PostVerifyStatusPolicy.shouldDeferActivateFailureForStreamRecovery(
                                    activateResponseStatus = parsed.status,
                                    isGuidedPairingInProgress = bridge.sensorStatusStore.isPairingInProgress,
                                    hasBackendDeviceAndSession = stillHasBackendSession,
                                    bleConnected = bridge.sessionSnapshot().state == BleConnectionState.Connected,
                                )
                            ) {
                                // While the failure is deferred, the pending command is cleared,
                                // so any later 2AAC indication is ignored. The outcome is decided
                                // either by live data, through clearForLiveMeasurementAuthority,
                                // or by handleActivateFailureGraceExpired.
                                state.allowMissingVerifyAckRecovery = false
                                state.verifyRetryCount = 0
                                state.pendingCommand = null
                                state.awaitingStreamRecoveryAfterActivate0x0a = true
                                bridge.cancel2AacResponseTimeout()
                                Log.w("D3Ble", "Activate returned 0x${parsed.status.toString(16)}; deferring terminal failure — awaiting live 2AA7 or grace timeout")
                                bridge.armStreamingAfterActivation("activate 0x0a stream recovery")
                                bridge.scheduleActivateFailureGraceTimeout()
                                return
                            }
                            state.allowMissingVerifyAckRecovery = false
                            state.verifyRetryCount = 0
                            bridge.failHandshake("Transmitter activation failed (${parsed.status}).")
                            return
                        }
                        Log.d("D3Ble", "Activate continue path status=0x${parsed.status.toString(16)} (0x01=success 0x04=already activated)")
                        if (parsed.status == 0x04) {
                            Log.d("D3Ble", "Activate returned 0x04: transmitter already activated, continuing without failure")
                        }
                        // Any earlier deferral is cleared and the activate retry budget is
                        // restored before the session is marked activated.
                        state.awaitingStreamRecoveryAfterActivate0x0a = false
                        bridge.cancelActivateFailureGraceTimeout()
                        state.activateRetryCount = 0
                        state.allowMissingVerifyAckRecovery = false
                        state.verifyRetryCount = 0
                        state.pendingCommand = null
                        // An existing session start time is kept. Only when none is set does the
                        // current time become the start.
                        val start = bridge.sessionStartTimeUtc ?: bridge.nowDate()
                        bridge.sessionStartTimeUtc = start
                        bridge.updateSession {
                            it.copy(
                                handshakeStep = "Activated",
                                state = BleConnectionState.Connected,
                                driverMessage = "Connected",
                                errorMessage = null,
                            )
                        }
                        bridge.sensorStatusStore.updateFromActivate(
                            null,
                            bridge.sessionSnapshot().deviceAddress,
                            null,
                            "Activated",
                            bridge.sessionSnapshot().deviceName,
                            null,
                            null,
                            null,
                        )
                        // Measurement notifications are refreshed and streaming is armed only
                        // after a backend session for streaming is ensured.
                        bridge.ensureBackendSessionForStreaming {
                            bridge.refreshMeasurementNotificationsIfNeeded("activate acknowledged")
                            bridge.armStreamingAfterActivation("activate acknowledged")
                        }
                    }
                }
            }
            null -> Unit
        }
    }

    fun incrementVerifyRecoveryReconnectCount() {
        state.verifyRecoveryReconnectCount += 1
    }

    fun clearVerifyServerRestoreAttempted() {
        state.verifyServerRestoreAttempted = false
    }

    fun clearHandshakeForStoredLifecycleContinuation() {
        state.clearForStoredLifecycleContinuation()
    }

    fun clearForSameSensorVerifyRecovery() {
        state.clearForSameSensorVerifyRecovery()
    }

    /**
     * Called when live measurements prove the session is working. It drops every pending handshake
     * step and the grace timer. Retry counters and latches are left unchanged.
     */
    fun clearForLiveMeasurementAuthority() {
        state.pendingCommand = null
        state.awaitingActivateAfterStatus = false
        state.awaitingActivateRecoveryReads = false
        state.awaitingStreamRecoveryAfterActivate0x0a = false
        bridge.cancelActivateFailureGraceTimeout()
    }

    /**
     * Runs when the activate grace period ends. It does nothing if the deferral has already ended.
     * Recent live measurements count as recovery, and otherwise the handshake fails with status
     * 10, the decimal form of the 0x0a in the flag name.
     */
    fun handleActivateFailureGraceExpired() {
        if (!state.awaitingStreamRecoveryAfterActivate0x0a) {
            return
        }
        state.awaitingStreamRecoveryAfterActivate0x0a = false
        if (bridge.hasRecentLiveMeasurementEvidence()) {
            bridge.cancelActivateFailureGraceTimeout()
            return
        }
        bridge.failHandshake("Transmitter activation failed (10).")
    }
}
