/*
 * Decodes three CGM characteristic payloads (2AA8 feature, 2AA9 status, 2AAA session start) and
 * applies each to the shared session core: the mutable session value, the sensor status store and
 * the runtime flags. A feature read starts the handshake. A status read runs an ordered chain of
 * policy checks, and the first one that claims it returns early: pairing factory-code mismatch,
 * then activate-recovery evaluation, then missing-backup blocking, then suppression while a
 * command is pending, then post-verify activate, then UI step and measurement or backfill
 * triggers. A session-start read either stashes its value for activate recovery or records the
 * start time. Both the status and session-start paths may report warm-up pairing status on the IO
 * scope, carrying their transition state in core.runtime.warmupPairing snapshots.
 */
package com.zenladex.ddot

import android.util.Log
import kotlinx.coroutines.launch
import java.util.Date
import java.util.Locale

/**
 * CGM characteristic reads during session init (FEAT / STATUS / SESSION_START) and
 * 2AA9 runtime status policy.
 */
internal class D3BleCgmCharacteristicHandler(
    private val core: D3BleSessionCore,
) {

    fun handleCgmFeatureCharacteristicValue(value: ByteArray) {
        val feature = D3ProtocolSupport.parseFeature(value)
        // A payload that does not parse is logged as FAIL and dropped, so no handshake begins from
        // this read.
        if (feature == null) {
            D3MeasurementPipelineLog.step(
                "FEAT_01_2AA8",
                D3MeasurementPipelineLog.Outcome.FAIL,
                "2AA8_parse_failed bytes=${value.size}",
            )
            return
        }
        D3MeasurementPipelineLog.step(
            "FEAT_01_2AA8",
            D3MeasurementPipelineLog.Outcome.OK,
            "2AA8_ok passwordExists=${feature.passwordExists} crcSupported=${feature.crcSupported} " +
                "factoryCalibrationSupported=${feature.factoryCalibrationSupported} workTimeDays=${feature.workTimeDays} " +
                "sampleMin=${feature.sampleTimeMinutes} startBy=0x${feature.startBy.toString(16)} " +
                "startByVersion=${feature.startByVersion.first}.${feature.startByVersion.second}.${feature.startByVersion.third} " +
                "crcValid=${feature.crcValid} serial=${core.sensorStatusStore.bestKnownSerialNumber()}",
        )
        // Each byte is printed as two lowercase hex digits, for example byte -1 as "ff", giving
        // one unbroken hex string of the raw payload.
        Log.d(
            TAG,
            "decoded 2AA8 raw=${value.joinToString("") { "%02x".format(it) }} " +
                "startBy=0x${feature.startBy.toString(16)} " +
                "startByVersion=${feature.startByVersion.first}.${feature.startByVersion.second}.${feature.startByVersion.third} " +
                "passwordExists=${feature.passwordExists} " +
                "crcSupported=${feature.crcSupported} " +
                "factoryCalibrationSupported=${feature.factoryCalibrationSupported} " +
                "workTimeDays=${feature.workTimeDays} " +
                "sampleTimeMinutes=${feature.sampleTimeMinutes} " +
                "crcValid=${feature.crcValid} " +
                "deviceId=${core.sensorStatusStore.deviceId} serial=${core.sensorStatusStore.bestKnownSerialNumber()} " +
                "ble=${core.mutableSession.value.deviceAddress}",
        )
        // Diagnostic fields must be strings, so a missing device address is sent as an empty
        // string rather than null.
        core.diagnosticLogger.info(
            "cgm_char",
            "2aa8_feature_parsed",
            mapOf(
                "passwordExists" to feature.passwordExists.toString(),
                "workTimeDays" to feature.workTimeDays.toString(),
                "sampleMin" to feature.sampleTimeMinutes.toString(),
                "crcValid" to feature.crcValid.toString(),
                "ble" to (core.mutableSession.value.deviceAddress ?: ""),
            ),
        )
        // A non-positive work time is passed as null, so 14 is stored as 14 while 0 is not stored
        // as a value.
        core.sensorStatusStore.storeWorkTimeDays(
            feature.workTimeDays.takeIf { it > 0 },
        )
        core.mutableSession.value = core.mutableSession.value.copy(
            sampleTimeMinutes = feature.sampleTimeMinutes,
            workTimeDays = feature.workTimeDays,
        )
        // Recovery from a lost set-password acknowledgement takes precedence; when it reports that
        // it handled the read, the normal handshake is not started again.
        if (core.handshake.recoverFromLostSetPasswordAckIfNeeded(feature.passwordExists)) {
            return
        }
        // Otherwise the handshake begins, branching on whether the sensor reports an existing
        // password.
        core.beginHandshakeInternal(feature.passwordExists)
    }

    fun handleCgmStatusCharacteristicValue(value: ByteArray) {
        // An unparseable status is dropped silently, without a log line or any state change.
        val status = D3ProtocolSupport.parseStatus(value) ?: return
        Log.d(
            TAG,
            "decoded 2AA9 raw=${value.joinToString("") { "%02x".format(it) }} " +
                "totalReadingCount=${status.totalReadingCount} runningStatus=0x${status.runningStatus.toString(16)} " +
                "label=${D3ProtocolSupport.runningStatusLabel(status.runningStatus)} factoryCode=${logFactoryCode(status.factoryCode)} crcValid=${status.crcValid}",
        )
        core.diagnosticLogger.debug(
            "cgm_char",
            "2aa9_status_parsed",
            mapOf(
                "runningStatus" to "0x${status.runningStatus.toString(16)}",
                "totalReadingCount" to status.totalReadingCount.toString(),
                "crcValid" to status.crcValid.toString(),
            ),
        )
        // The parse timestamp is set before any early return below, so it advances even when the
        // read ends in mismatch or recovery handling.
        core.runtime.measurement.last2aa9ParsedAtMillis = core.deviceCurrentTimeMillis()
        // The session snapshot takes the raw status first, so every later branch, and later reads
        // of runningStatus, see this value.
        core.mutableSession.value = core.mutableSession.value.copy(
            totalReadingCount = status.totalReadingCount,
            runningStatus = status.runningStatus,
            factoryCode = status.factoryCode,
        )
        // A stored factory code of zero or less counts as absent.
        val persistedFactory = core.sensorStatusStore.factoryCode?.takeIf { it > 0 }
        // A mismatch needs guided pairing in progress and both codes positive and different:
        // stored 1234 with status 0 passes through, while stored 1234 with status 5678
        // disconnects.
        if (core.sensorStatusStore.isPairingInProgress &&
            persistedFactory != null &&
            status.factoryCode > 0 &&
            status.factoryCode != persistedFactory
        ) {
            Log.w(
                TAG,
                "Factory code mismatch during pairing expected=${logFactoryCode(persistedFactory)} " +
                    "actual=${logFactoryCode(status.factoryCode)} serial=${core.currentSerialNumber()} ble=${core.mutableSession.value.deviceAddress}; disconnecting wrong nearby sensor",
            )
            // The manual-disconnect flag is set before failing and closing, so anything that reads
            // it during the close already sees it.
            core.runtime.connect.manualDisconnectRequested = true
            core.failHandshake("Connected to a different nearby D3 sensor.")
            core.closeCurrentConnection(updateState = true)
            return
        }
        // The activate-recovery branch uses the 2AAA result stashed by the session-start handler
        // (null if none arrived yet) and always returns, clearing the wait flag in both outcomes
        // so the next 2AA9 takes the normal path.
        if (core.handshakeState.awaitingActivateRecoveryReads) {
            val lastGood = core.runtime.recovery.activateRecovery2AaaSessionStart
            val eval = D3ActivationFlow.evaluateActivateRecoveryAfter2AaaAnd2A9(
                sessionStartCrcValid = lastGood?.crcValid,
                runningStatus = status.runningStatus,
            )
            if (eval.canContinueStreaming) {
                core.handshakeState.awaitingActivateRecoveryReads = false
                core.runtime.recovery.activateRecovery2AaaSessionStart = null
                Log.d(
                    TAG,
                    "Activate recovery continue accepted: 2AAA crcValid=${eval.twoAaaIndicatesSession} " +
                        "runTimeSeconds=${lastGood?.runTimeSeconds} 2AA9 runningStatus=0x${status.runningStatus.toString(16)} " +
                        "(0x00=Connected 0x33=Warming up)",
                )
                core.handshakeState.activateRetryCount = 0
                // An existing session start time is kept; otherwise the 2AAA start time is used,
                // and failing that the current device time.
                core.runtime.handshake.sessionStartTimeUtc =
                    core.runtime.handshake.sessionStartTimeUtc
                        ?: (lastGood?.startTimeUtc ?: Date(core.deviceCurrentTimeMillis()))
                core.runtime.handshake.sessionStartTimeUtc?.let { sessionStartUtc ->
                    core.sensorStatusStore.recordSessionStartTime(isoDateTime(sessionStartUtc))
                }
                core.mutableSession.value = core.mutableSession.value.copy(handshakeStep = "Activated", errorMessage = null)
                // Accepting the recovery ends guided pairing and writes an Activated status with
                // the device name as serial.
                core.sensorStatusStore.clearPairingInProgress()
                core.sensorStatusStore.updateFromActivate(
                    deviceId = null,
                    bleIdentifier = core.mutableSession.value.deviceAddress,
                    sessionId = null,
                    status = "Activated",
                    serialNumber = core.mutableSession.value.deviceName,
                    null,
                    null,
                    null,
                )
                // The notification refresh and streaming arm run only inside the callback given to
                // the backend-session step.
                core.ensureBackendSessionForStreamingInternal {
                    core.measurementCoordinator.refreshMeasurementNotificationsIfNeeded("activate recovery accepted")
                    core.measurementCoordinator.armStreamingAfterActivation("activate recovery accepted")
                }
            } else {
                // The denied branch fails the handshake, closes the link and schedules an auto
                // reconnect, and does not set a re-pair state.
                core.handshakeState.awaitingActivateRecoveryReads = false
                core.runtime.recovery.activateRecovery2AaaSessionStart = null
                Log.w(
                    TAG,
                    "Activate recovery denied: 2AAA runTimeSeconds=${lastGood?.runTimeSeconds} " +
                        "2AA9 runningStatus=0x${status.runningStatus.toString(16)} (NOT setting Re-pair required)",
                )
                core.failHandshake("Activate response missing; 2AAA/2AA9 did not indicate activation.")
                core.closeCurrentConnection(updateState = true)
                core.scanReconnect.scheduleAutoReconnect(
                    reason = "Activate recovery denied",
                )
            }
            return
        }
        // The missing-backup block is skipped while an activate is awaited after status, so
        // post-verify recovery can still send it.
        if (!core.handshake.awaitingActivateAfterStatus && core.shouldBlockForMissingBackup()) {
            core.handleMissingSecretBackup()
            return
        }
        if (core.handshake.awaitingActivateAfterStatus) {
            Log.d(
                TAG,
                "Post-verify recovery: awaiting activate after status runningStatus=0x${status.runningStatus.toString(16)} " +
                    "factoryCode=${logFactoryCode(status.factoryCode)} persistedFactoryCode=${logFactoryCode(core.sensorStatusStore.factoryCode)}",
            )
        }
        val hasRecentLiveMeasurements = core.measurementCoordinator.hasRecentLiveMeasurementEvidence()
        // A null store status becomes an empty string; lowercasing with Locale.US keeps the "warm"
        // match independent of the device locale.
        val normalizedStoreStatus = core.sensorStatusStore.status?.trim()?.lowercase(Locale.US) ?: ""
        // Warm-up session: a recorded warm-up start or a persisted status mentioning warm-up.
        val warmupSession = !core.sensorStatusStore.warmupStartAt.isNullOrBlank() ||
            normalizedStoreStatus.contains("warm")
        // The store status label is written even when a pending command causes this read to be
        // ignored below.
        core.sensorStatusStore.updateFromActivate(
            deviceId = null,
            bleIdentifier = core.mutableSession.value.deviceAddress,
            sessionId = null,
            status = D3ActivationFlow.runningStatusLabelForStoreUpdate(
                hasRecentLiveMeasurement = hasRecentLiveMeasurements,
                runningStatus = status.runningStatus,
            ),
            serialNumber = core.mutableSession.value.deviceName,
            null,
            null,
            null,
        )
        // Running statuses 0x00 and 0x33, logged elsewhere here as Connected and Warming up, end
        // guided pairing.
        if (status.runningStatus == 0x00 || status.runningStatus == 0x33) {
            core.sensorStatusStore.clearPairingInProgress()
        }
        if (D3ActivationFlow.shouldIgnoreAdvisory2A9WhilePendingCommand(
                pendingCommand = core.handshake.pendingCommand,
                awaitingActivateAfterStatus = core.handshake.awaitingActivateAfterStatus,
            )
        ) {
            val pendingCommandForRecovery = core.handshake.pendingCommand
            // Stored-session continuation is tried only outside guided pairing, with a reusable
            // backend session and a pending VerifyPassword or Activate; if it returns false, the
            // read is still ignored below.
            if (!core.sensorStatusStore.isPairingInProgress &&
                core.reconnectCoordinator.hasReusableBackendSession() &&
                (
                    pendingCommandForRecovery == PendingCommand.VerifyPassword ||
                        pendingCommandForRecovery == PendingCommand.Activate
                    )
            ) {
                Log.w(
                    TAG,
                    "2AA9 during pending $pendingCommandForRecovery: accepting stored-session continuation " +
                        "instead of waiting for 2AAC ACK",
                )
                if (core.continueWithStoredSessionEvidenceAfterMissingResponse(pendingCommandForRecovery.name)) {
                    return
                }
            }
            Log.d(
                TAG,
                "Ignoring advisory 2AA9 while command is still pending pendingCommand=${core.handshake.pendingCommand} runningStatus=0x${status.runningStatus.toString(16)}",
            )
            return
        }
        // Warm-up pairing reporting runs only for reads that passed the pending-command filter.
        maybeReportWarmupPairingFrom2aa9(status.runningStatus)
        if (core.handshake.awaitingActivateAfterStatus) {
            // For a stopped-family status after verify, Activate is skipped and streaming is armed
            // instead, with the await flag cleared so it is not retried.
            if (D3PostVerifyStatusPolicy.shouldSkipActivateAfterVerifyForRunningStatus(
                    runningStatus = status.runningStatus,
                    isGuidedPairingInProgress = core.sensorStatusStore.isPairingInProgress,
                )
            ) {
                Log.d(
                    TAG,
                    "Post-verify 2AA9 stopped-family (0x${status.runningStatus.toString(16)}); skipping Activate, " +
                        "preferring measurement stream",
                )
                core.handshakeState.awaitingActivateAfterStatus = false
                core.handshake.resetActivateRetryStrategy()
                core.measurementCoordinator.armStreamingAfterActivation("post-verify stopped-family skip activate")
                return
            }
            // A missing stored factory code is treated as 0 when choosing the code for activate.
            val persistedFactoryCode = core.sensorStatusStore.factoryCode ?: 0
            val effectiveFactoryCode =
                D3ActivationFlow.factoryCodeForActivateAfterVerify(
                    statusFactoryCode = status.factoryCode,
                    persistedFactoryCode = persistedFactoryCode,
                    preferPersistedFactoryOverBleStatus = core.sensorStatusStore.preferPersistedFactoryCodeForActivate,
                )
            // This only logs the zero-status case; which code is actually used is decided by
            // factoryCodeForActivateAfterVerify above.
            if (status.factoryCode == 0) {
                Log.d(
                    TAG,
                    "2AA9 returned factoryCode=0, using persisted factoryCode=${logFactoryCode(persistedFactoryCode)} for activate",
                )
            }
            Log.d(
                TAG,
                "Sending activate after recovered verify runningStatus=0x${status.runningStatus.toString(16)} effectiveFactoryCode=${logFactoryCode(effectiveFactoryCode)}",
            )
            // The await flag and retry state are cleared before sending, so a later 2AA9 does not
            // trigger a second activate from this path.
            core.handshakeState.awaitingActivateAfterStatus = false
            core.handshakeState.activateRetryCount = 0
            core.handshake.resetActivateRetryStrategy()
            core.sendActivateInternal(
                factoryCode = effectiveFactoryCode,
            )
            return
        }
        // During passive session recovery without recent live data, the step text shows the
        // warm-up or existing session and clears any error.
        if (core.runtime.recovery.passiveSessionRecoveryActive && !hasRecentLiveMeasurements) {
            core.mutableSession.value = core.mutableSession.value.copy(
                handshakeStep = if (warmupSession) {
                    "Monitoring warm-up session"
                } else {
                    "Monitoring existing session"
                },
                errorMessage = null,
            )
        }

        // The not-running message appears only for 0x01 when nothing else is in progress or
        // pending and no measurement has ever been recorded.
        if (
            status.runningStatus == 0x01 &&
            !core.runtime.recovery.passiveSessionRecoveryActive &&
            !hasRecentLiveMeasurements &&
            !core.handshakeInProgress() &&
            core.handshake.pendingCommand == null &&
            !core.handshake.secretRestoreInFlight &&
            !core.runtime.handshake.activationInFlight &&
            !core.backfillFlow.inFlight &&
            core.mutableSession.value.lastMeasurementAt == null
        ) {
            core.mutableSession.value = core.mutableSession.value.copy(
                handshakeStep = "Connected, transmitter not running",
                errorMessage = "Connected, but the transmitter is not activated/running yet.",
            )
        } else if (
            hasRecentLiveMeasurements &&
            D3PostVerifyStatusPolicy.runningStatusMayBeStaleVersusLiveStream(status.runningStatus)
        ) {
            // Fresh live measurements outrank a status that may be stale, so the step shows
            // streaming or syncing and the error is cleared.
            Log.d(
                TAG,
                "Ignoring stale not-running/stopped status because fresh live measurement exists " +
                    "runningStatus=0x${status.runningStatus.toString(16)} " +
                    "lastMeasurementAt=${core.mutableSession.value.lastMeasurementAt}",
            )
            core.mutableSession.value = core.mutableSession.value.copy(
                handshakeStep = if (core.backfillFlow.inFlight) {
                    "Syncing past data"
                } else {
                    "Streaming"
                },
                errorMessage = null,
            )
        }

        if (
            (status.runningStatus == 0x00 || status.runningStatus == 0x33) &&
            core.mutableSession.value.lastMeasurementAt == null &&
            !hasRecentLiveMeasurements
        ) {
            // A connected or warming-up status with no measurement yet re-requests measurement
            // notifications.
            core.measurementCoordinator.refreshMeasurementNotificationsIfNeeded("status 0x${status.runningStatus.toString(16)} with no 2AA7 yet")
        }
        if (
            !core.backfillFlow.inFlight &&
            !core.handshakeInProgress() &&
            core.mutableSession.value.lastMeasurementAt == null &&
            !hasRecentLiveMeasurements
        ) {
            // The watchdog is scheduled only when idle and no measurement has arrived, whatever
            // the running status.
            core.measurementCoordinator.scheduleMeasurementWatchdog()
        }
        // Backfill is considered on every status read that reaches the end of the chain, using the
        // sensor's total reading count.
        core.backfillCoordinator.maybeTriggerBackfill(status.totalReadingCount)
    }

    fun handleCgmSessionStartCharacteristicValue(value: ByteArray) {
        // An unparseable session-start payload is dropped without logging.
        val sessionStart = D3ProtocolSupport.parseSessionStartTime(value) ?: return
        if (core.handshakeState.awaitingActivateRecoveryReads) {
            // During activate recovery the value is stashed even when its CRC is invalid, because
            // the 2AA9 evaluation reads crcValid from it.
            core.runtime.recovery.activateRecovery2AaaSessionStart = sessionStart
            Log.d(
                TAG,
                "Post-activate recovery: 2AAA read crcValid=${sessionStart.crcValid} runTimeSeconds=${sessionStart.runTimeSeconds}",
            )
            return
        }
        // Outside recovery, only a CRC-valid start time is recorded.
        if (!sessionStart.crcValid) return
        core.runtime.handshake.sessionStartTimeUtc = sessionStart.startTimeUtc
        val iso = isoDateTime(sessionStart.startTimeUtc)
        core.sensorStatusStore.recordSessionStartTime(iso)
        maybeReportWarmupPairingFrom2aaa(iso)
    }

    /**
     * The stored session start is preferred, then the stored warm-up start, then the in-memory
     * start time; blank strings are skipped.
     */
    private fun bestSessionStartedAtIsoForPairing(): String? =
        core.sensorStatusStore.sessionStartAt?.takeIf { it.isNotBlank() }
            ?: core.sensorStatusStore.warmupStartAt?.takeIf { it.isNotBlank() }
            ?: core.runtime.handshake.sessionStartTimeUtc?.let { isoDateTime(it) }

    /**
     * The transition state is read as a snapshot, evaluated, and written back even when no report
     * is sent, so the next 2AA9 or 2AAA sees the updated state.
     */
    private fun maybeReportWarmupPairingFrom2aa9(runningStatus: Int) {
        val state = core.runtime.warmupPairing.toSnapshot()
        val sessionStartedAtIso = bestSessionStartedAtIsoForPairing()
        val deviceId = core.sensorStatusStore.deviceId
        val sessionId = core.sensorStatusStore.sessionId
        val (decision, nextState) = D3WarmupPairingStatusTransitions.evaluateAfter2aa9(
            state = state,
            runningStatus = runningStatus,
            deviceId = deviceId,
            sessionId = sessionId,
            sessionStartedAtIso = sessionStartedAtIso,
        )
        core.runtime.warmupPairing.applySnapshot(nextState)
        // A report needs a decision plus both a device id and a session id; otherwise only the
        // state change is kept.
        if (decision == null || deviceId == null || sessionId == null) return
        // The report runs detached on the IO scope; any failure is logged and does not reach the
        // BLE callback path.
        core.ioScope.launch {
            try {
                core.deviceActivationRepository.reportWarmupPairingStatus(
                    deviceId = deviceId,
                    sessionId = sessionId,
                    sensorRunningStatus = decision.sensorRunningStatus,
                    sessionStartedAt = decision.sessionStartedAtIso,
                )
            } catch (t: Throwable) {
                Log.w(TAG, "pairing-status coroutine failed sensorRunningStatus=${decision.sensorRunningStatus}", t)
            }
        }
    }

    private fun maybeReportWarmupPairingFrom2aaa(sessionStartAtIso: String) {
        // The session's runningStatus is the value last written by the 2AA9 handler, so warm-up
        // context depends on a prior status read or on the persisted status.
        val warmupFromSnapshot = core.mutableSession.value.runningStatus == 0x33
        val warmupFromPersistedStatus = isWarmupLifecycleStatus(core.sensorStatusStore.status)
        val state = core.runtime.warmupPairing.toSnapshot()
        val deviceId = core.sensorStatusStore.deviceId
        val sessionId = core.sensorStatusStore.sessionId
        val (decision, nextState) = D3WarmupPairingStatusTransitions.evaluateAfter2aaa(
            state = state,
            newSessionStartedAtIso = sessionStartAtIso,
            inWarmupContext = warmupFromSnapshot || warmupFromPersistedStatus,
            deviceId = deviceId,
            sessionId = sessionId,
        )
        core.runtime.warmupPairing.applySnapshot(nextState)
        if (decision == null || deviceId == null || sessionId == null) return
        core.ioScope.launch {
            try {
                core.deviceActivationRepository.reportWarmupPairingStatus(
                    deviceId = deviceId,
                    sessionId = sessionId,
                    sensorRunningStatus = decision.sensorRunningStatus,
                    sessionStartedAt = decision.sessionStartedAtIso,
                )
            } catch (t: Throwable) {
                Log.w(TAG, "pairing-status (2AAA) coroutine failed", t)
            }
        }
    }

    companion object {
        /**
         * Shared log tag for every Log call in this handler.
         */
        private const val TAG = "D3Ble"
    }
}
