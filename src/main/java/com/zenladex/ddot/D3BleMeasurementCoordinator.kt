/*
 * Handles a connected sensor's 2AA7 measurement notifications and its periodic 2AA9 status reads,
 * keeping all state in the shared core object and its runtime. handleMeasurementPacket decrypts
 * each packet when a custom key exists and parses it. It sends historical end and error markers to
 * the backfill coordinator. For readings, it clears leftover handshake state, drops duplicates,
 * updates the session flow and status store, queues the reading for upload on the IO scope and
 * passes it to the alert manager. A watchdog posted 20 s ahead on the main handler moves through
 * stages 0, 1 and 2 while no recent live reading is seen, and D3StreamingFlow decides each stage's
 * effect. Accepted readings reset the stage to 0 and cancel the watchdog, and
 * armStreamingAfterActivation starts the status refresh and the watchdog.
 */
package com.zenladex.ddot

import android.util.Log
import com.zenladex.ddot.logging.DDotAuditLogger
import kotlinx.coroutines.launch
import java.util.Date
import java.util.Locale

/**
 * 2AA9 status, 2AA7 measurements, live or historical classification, uploads, watchdog.
 */
internal class D3BleMeasurementCoordinator(private val core: D3BleSessionCore) {

    /**
     * Reads 2AA9 on each run and reposts itself 60 s later only while the session is Connected, so
     * the loop stops on its own after a disconnect.
     */
    private val statusRefreshRunnable = object : Runnable {
        override fun run() {
            core.readCharacteristic("00002aa9-0000-1000-8000-00805f9b34fb")
            if (core.mutableSession.value.state == BleConnectionState.Connected) {
                core.mainHandler.postDelayed(this, 60_000L)
            }
        }
    }

    /**
     * Runs 20 s after scheduleMeasurementWatchdog. If the session is not Connected or GATT is not
     * active, it returns without posting itself again, which ends the watchdog chain.
     */
    private val measurementWatchdogRunnable = Runnable {
        if (core.mutableSession.value.state != BleConnectionState.Connected) return@Runnable
        if (!bluetoothGattIsActive()) return@Runnable

        // A reading counts as missing when lastMeasurementAt is null or the last live reading is
        // no longer recent for the current sample interval.
        val hasRecentLiveMeasurement = hasRecentLiveMeasurementEvidence()
        val missingMeasurementAfterDeadline =
            core.mutableSession.value.lastMeasurementAt == null || !hasRecentLiveMeasurement

        // With a recent live reading present, the watchdog returns here and does not post itself
        // again.
        if (!missingMeasurementAfterDeadline) {
            return@Runnable
        }

        D3MeasurementPipelineLog.step(
            "MEAS_09_WATCHDOG",
            D3MeasurementPipelineLog.Outcome.WARN,
            "stale_or_missing_live_measurement stage=${core.runtime.measurement.measurementWatchdogStage} lastMeasurementAt=${core.mutableSession.value.lastMeasurementAt} hasRecentLiveMeasurement=$hasRecentLiveMeasurement runningStatus=${core.mutableSession.value.runningStatus} pendingCommand=${core.handshake.pendingCommand} handshakeStep=${core.mutableSession.value.handshakeStep}",
        )

        Log.w(
            "D3Ble",
            "measurement watchdog stage=${core.runtime.measurement.measurementWatchdogStage} lastMeasurementAt=${core.mutableSession.value.lastMeasurementAt} hasRecentLiveMeasurement=$hasRecentLiveMeasurement runningStatus=${core.mutableSession.value.runningStatus} pendingCommand=${core.handshake.pendingCommand} handshakeStep=${core.mutableSession.value.handshakeStep}"
        )

        // Picks the factory code used if stage 1 resends activate. A null code becomes 0, and the
        // stage-1 metadata reports the code as present only when it is above 0.
        val effectivePeripheralFactoryCode = D3ActivationFlow.factoryCodeForActivateAfterVerify(
            statusFactoryCode = core.mutableSession.value.factoryCode ?: 0,
            persistedFactoryCode = core.sensorStatusStore.factoryCode ?: 0,
            preferPersistedFactoryOverBleStatus = core.sensorStatusStore.preferPersistedFactoryCodeForActivate,
        )
        // Snapshot of session, handshake and backfill state given to evaluateMeasurementWatchdog.
        // The decision is made there; this runnable only applies the effect that comes back.
        val watchdogContext = D3StreamingFlow.MeasurementWatchdogContext(
            shouldBlockForMissingBackup = core.shouldBlockForMissingBackup(),
            pendingCommand = core.handshake.pendingCommand,
            activationInFlight = core.runtime.handshake.activationInFlight,
            secretRestoreInFlight = core.handshake.secretRestoreInFlight,
            backfillInFlight = core.backfillFlow.inFlight,
            runningStatus = core.mutableSession.value.runningStatus,
            sessionFactoryCodeForActivate = effectivePeripheralFactoryCode,
            gattActive = bluetoothGattIsActive(),
            hasRecentLiveMeasurement = hasRecentLiveMeasurement,
            lastMeasurementAt = core.mutableSession.value.lastMeasurementAt,
            shouldKeepWaitingForFirstLiveMeasurement = shouldKeepWaitingForFirstLiveMeasurement(core.mutableSession.value.runningStatus),
            isNotRunningStatus = { core.isNotRunningStatus(it) },
        )
        // Successive runs move the stage from 0 to 1 to 2. Any value other than 0 or 1 takes the
        // terminal branch, which starts again at 0.
        when (core.runtime.measurement.measurementWatchdogStage) {
            0 -> {
                val effect = D3StreamingFlow.evaluateMeasurementWatchdog(0, watchdogContext)
                // Only this effect advances to stage 1 and re-arms the watchdog. Any other stage-0
                // effect leaves the stage at 0 and posts no further run.
                if (effect == D3StreamingFlow.MeasurementWatchdogEffect.Stage0EnqueueFeatureAndStatus) {
                    core.runtime.measurement.measurementWatchdogStage = 1
                    core.mutableSession.value = core.mutableSession.value.copy(
                        handshakeStep = "Recovering stream",
                    )
                    // Drops queued GATT operations, then queues reads of 2AA8 and 2AA9, so these
                    // reads are the next work on the queue.
                    core.clearGattOperations()
                    core.gattQueue.enqueue(GattOperation.ReadCharacteristic("00002aa8-0000-1000-8000-00805f9b34fb"))
                    core.gattQueue.enqueue(GattOperation.ReadCharacteristic("00002aa9-0000-1000-8000-00805f9b34fb"))
                    scheduleMeasurementWatchdog()
                }
            }

            1 -> {
                // When a backup is missing, stage 1 returns before advancing. The stage stays 1
                // and no new run is posted.
                if (core.shouldBlockForMissingBackup()) return@Runnable
                // The stage is set to 2 before the evaluation, so the next run takes the terminal
                // branch whatever effect is returned.
                core.runtime.measurement.measurementWatchdogStage = 2
                when (val effect = D3StreamingFlow.evaluateMeasurementWatchdog(1, watchdogContext)) {
                    is D3StreamingFlow.MeasurementWatchdogEffect.Stage1SendActivateAndReschedule -> {
                        // A null runningStatus returns without rescheduling, even though the stage
                        // is already 2.
                        val status = core.mutableSession.value.runningStatus ?: return@Runnable
                        Log.w(
                            "D3Ble",
                            "measurement watchdog retrying activate for runningStatus=0x${status.toString(16)} factoryCode=${logFactoryCode(effect.factoryCode)}"
                        )
                        core.diagnosticLogger.warn(
                            category = "measurement_watchdog",
                            message = "retry_activate",
                            meta = mapOf(
                                "runningStatus" to "0x${status.toString(16)}",
                                "factoryCodePresent" to (effect.factoryCode > 0).toString(),
                            ),
                        )
                        // The retry strategy is reset before the send, so this activate starts
                        // from fresh retry state.
                        core.handshake.resetActivateRetryStrategy()
                        // The factory code comes from the effect, which evaluated the value chosen
                        // from the session and the persisted store above.
                        core.sendActivateInternal(effect.factoryCode)
                        scheduleMeasurementWatchdog()
                    }

                    D3StreamingFlow.MeasurementWatchdogEffect.Stage1RescheduleOnly -> scheduleMeasurementWatchdog()

                    else -> scheduleMeasurementWatchdog()
                }
            }

            else -> {
                // The terminal branch resets the stage to 0 first, so any later run starts a new
                // cycle.
                core.runtime.measurement.measurementWatchdogStage = 0
                val status = core.mutableSession.value.runningStatus
                when (D3StreamingFlow.evaluateMeasurementWatchdog(2, watchdogContext)) {
                    // The transmitter is still inside its first-live-reading grace window, so the
                    // connection is kept and the watchdog is re-armed.
                    D3StreamingFlow.MeasurementWatchdogEffect.TerminalResetToZeroKeepFirstLiveGrace -> {
                        core.runtime.measurement.measurementWatchdogStage = 0
                        Log.w(
                            "D3Ble",
                            "measurement watchdog keeping BLE connection alive while waiting for first live reading runningStatus=0x${status?.toString(16)} graceUntil=${core.runtime.measurement.firstLiveMeasurementGraceUntilMillis?.let { isoDateTime(Date(it)) }}"
                        )
                        core.mutableSession.value = core.mutableSession.value.copy(
                            handshakeStep = "Connected, waiting for next reading",
                            manualRefreshReason = null,
                        )
                        scheduleMeasurementWatchdog()
                    }

                    // The transmitter is still not running. Only the UI text changes, and the
                    // watchdog is not re-armed here.
                    D3StreamingFlow.MeasurementWatchdogEffect.TerminalNotRunningKeepAlive -> {
                        Log.w(
                            "D3Ble",
                            "measurement watchdog keeping BLE connection alive; transmitter still not running runningStatus=0x${status?.toString(16)}"
                        )
                        core.mutableSession.value = core.mutableSession.value.copy(
                            handshakeStep = "Connected, transmitter not running",
                            manualRefreshReason = "Connected, but the transmitter is not activated/running yet.",
                        )
                    }

                    // Live data is stale although GATT looks connected. Pending GATT work is
                    // cleared, status refresh stops, and the connection is closed with a state
                    // update before auto-reconnect is scheduled.
                    D3StreamingFlow.MeasurementWatchdogEffect.TerminalForceReconnectStaleLive -> {
                        Log.w(
                            "D3Ble",
                            "measurement watchdog forcing reconnect after stale live data while GATT still appears connected"
                        )
                        core.diagnosticLogger.warn(
                            "measurement_watchdog",
                            "force_reconnect_stale_live",
                            meta = mapOf("ble" to (core.mutableSession.value.deviceAddress ?: "")),
                        )
                        core.clearGattOperations()
                        stopStatusRefresh()
                        core.closeCurrentConnection(updateState = true)
                        core.scanReconnect.scheduleAutoReconnect("No recent live measurement while GATT still active")
                    }

                    // Keeps the connection with no reschedule. Only the handshake step text
                    // changes.
                    D3StreamingFlow.MeasurementWatchdogEffect.TerminalKeepAliveWaitingData -> {
                        Log.w(
                            "D3Ble",
                            "measurement watchdog keeping BLE connection alive while connected; waiting for explicit disconnect or next status refresh"
                        )
                        core.mutableSession.value = core.mutableSession.value.copy(
                            handshakeStep = "Connected, waiting for data",
                        )
                    }

                    // Schedules auto-reconnect without closing the connection in this branch.
                    D3StreamingFlow.MeasurementWatchdogEffect.TerminalScheduleReconnectInactive -> {
                        Log.w("D3Ble", "measurement watchdog scheduling reconnect after connection became inactive")
                        core.diagnosticLogger.warn(
                            category = "measurement_watchdog",
                            message = "schedule_reconnect_inactive",
                            meta = emptyMap(),
                        )
                        core.scanReconnect.scheduleAutoReconnect("No 2AA7 measurement and connection inactive")
                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * Stops any pending run first so repeated calls never stack two refresh loops. The first read
     * happens 60 s later, not at once.
     */
    fun startStatusRefresh() {
        stopStatusRefresh()
        Log.d("D3Ble", "stage=startStatusRefresh intervalMs=60000")
        core.mainHandler.postDelayed(statusRefreshRunnable, 60_000L)
    }

    fun stopStatusRefresh() {
        core.mainHandler.removeCallbacks(statusRefreshRunnable)
    }

    /**
     * Cancels any pending run first, so at most one watchdog post exists and each call restarts
     * the 20 s timer. Nothing is posted while passive session recovery is active or the session is
     * not Connected.
     */
    fun scheduleMeasurementWatchdog() {
        cancelMeasurementWatchdog()
        if (core.runtime.recovery.passiveSessionRecoveryActive) {
            Log.d(
                "D3Ble",
                "Skipping measurement watchdog because passive session recovery is active handshakeStep=${core.mutableSession.value.handshakeStep} status=${core.sensorStatusStore.status}",
            )
            return
        }
        if (core.mutableSession.value.state == BleConnectionState.Connected) {
            Log.d(
                "D3Ble",
                "stage=scheduleMeasurementWatchdog timeoutMs=20000 lastMeasurementAt=${core.mutableSession.value.lastMeasurementAt} runningStatus=${core.mutableSession.value.runningStatus} pendingCommand=${core.handshake.pendingCommand} handshakeStep=${core.mutableSession.value.handshakeStep}",
            )
            core.mainHandler.postDelayed(measurementWatchdogRunnable, 20_000L)
        }
    }

    fun cancelMeasurementWatchdog() {
        core.mainHandler.removeCallbacks(measurementWatchdogRunnable)
    }

    /**
     * Empties the duplicate filter, so sequence numbers seen before are accepted again.
     */
    fun clearRecentMeasurementIdentities() {
        core.runtime.measurement.recentMeasurementIdentities.clear()
    }

    /**
     * A null sample interval becomes 0 and a negative one is clamped to 0 before D3StreamingFlow
     * compares the last live receive time with the device clock.
     */
    fun hasRecentLiveMeasurementEvidence(): Boolean =
        D3StreamingFlow.hasRecentLiveMeasurementEvidence(
            lastLiveMeasurementReceivedAtMillis = core.runtime.measurement.lastLiveMeasurementReceivedAtMillis,
            sampleIntervalMinutes = (core.mutableSession.value.sampleTimeMinutes ?: 0).coerceAtLeast(0),
            nowMillis = core.deviceCurrentTimeMillis(),
        )

    /**
     * True only when 2AA9 was parsed within the last 15,000 ms by the device clock. For example, a
     * parse 10 s ago gives true and one 16 s ago gives false. A null timestamp gives false.
     */
    fun hasRecentStatusEvidence(): Boolean {
        return core.runtime.measurement.last2aa9ParsedAtMillis?.let { lastParsedAtMillis ->
            core.deviceCurrentTimeMillis() - lastParsedAtMillis <= 15_000L
        } == true
    }

    /**
     * If any reading has been seen, the first-live wait is cleared instead. Otherwise the window
     * is the larger of 180 s and the sample interval plus 90 s. For example, 5 min gives 390,000
     * ms, while 1 min gives 150,000 ms, so 180,000 ms is used.
     */
    fun ensureFirstLiveMeasurementGraceWindow() {
        if (
            core.runtime.measurement.lastLiveMeasurementReceivedAtMillis != null ||
            core.mutableSession.value.lastMeasurementAt != null
        ) {
            clearFirstLiveMeasurementWait()
            return
        }
        val normalIntervalMinutes = core.mutableSession.value.sampleTimeMinutes ?: 0
        val graceWindowMillis = maxOf(
            180_000L,
            normalIntervalMinutes.coerceAtLeast(0) * 60_000L + 90_000L,
        )
        core.runtime.measurement.awaitingFirstLiveMeasurement = true
        // The deadline is set only once, so later calls keep the first deadline and do not extend
        // it.
        if (core.runtime.measurement.firstLiveMeasurementGraceUntilMillis == null) {
            core.runtime.measurement.firstLiveMeasurementGraceUntilMillis = core.deviceCurrentTimeMillis() + graceWindowMillis
        }
    }

    /**
     * With both fields cleared, shouldKeepWaitingForFirstLiveMeasurement returns false until a new
     * grace window is armed.
     */
    fun clearFirstLiveMeasurementWait() {
        core.runtime.measurement.awaitingFirstLiveMeasurement = false
        core.runtime.measurement.firstLiveMeasurementGraceUntilMillis = null
    }

    /**
     * True only when the wait flag is set, the status is 0 or 51, and the deadline has not passed.
     * A null status fails the 0-or-51 test and gives false.
     */
    fun shouldKeepWaitingForFirstLiveMeasurement(runningStatus: Int?): Boolean {
        if (!core.runtime.measurement.awaitingFirstLiveMeasurement) return false
        if (runningStatus != 0 && runningStatus != 51) {
            return false
        }
        val graceUntil = core.runtime.measurement.firstLiveMeasurementGraceUntilMillis ?: return false
        return core.deviceCurrentTimeMillis() < graceUntil
    }

    /**
     * Order after activation: update UI text, arm the first-live grace window, resubscribe 2AA7,
     * read 2AAA and 2AA9, then start status refresh and the watchdog.
     */
    fun armStreamingAfterActivation(reason: String) {
        Log.d(
            "D3Ble",
            "Arming streaming after activation reason=$reason serial=${core.currentSerialNumber()} ble=${core.mutableSession.value.deviceAddress}",
        )
        core.mutableSession.value = core.mutableSession.value.copy(
            manualRefreshReason = null,
            handshakeStep = if (core.backfillFlow.inFlight) "Syncing past data" else "Streaming",
        )
        ensureFirstLiveMeasurementGraceWindow()
        refreshMeasurementNotificationsIfNeeded(reason = reason)
        core.readCharacteristic("00002aaa-0000-1000-8000-00805f9b34fb")
        core.readCharacteristic("00002aa9-0000-1000-8000-00805f9b34fb")
        startStatusRefresh()
        scheduleMeasurementWatchdog()
    }

    /**
     * Works only when Connected and when 2AA7 is among the discovered characteristics, looked up
     * by its lowercase UUID.
     */
    fun refreshMeasurementNotificationsIfNeeded(reason: String) {
        if (core.mutableSession.value.state != BleConnectionState.Connected) return
        if (core.discoveredCharacteristics["00002aa7-0000-1000-8000-00805f9b34fb".lowercase(Locale.US)] == null) {
            Log.w("D3Ble", "Skipping 2AA7 notification refresh: characteristic unavailable reason=$reason")
            return
        }
        val nowMillis = core.deviceCurrentTimeMillis()
        // D3StreamingFlow decides whether the last refresh was too recent. Live readings also
        // stamp lastMeasurementSubscriptionRefreshAtMillis, so recent live traffic suppresses a
        // resubscribe as well.
        if (
            D3StreamingFlow.shouldSkipSubscriptionRefreshDueToDebounce(
                nowMillis,
                core.runtime.measurement.lastMeasurementSubscriptionRefreshAtMillis,
            )
        ) {
            Log.d(
                "D3Ble",
                "Skipping 2AA7 notification refresh: debounced reason=$reason lastRefreshAt=${core.runtime.measurement.lastMeasurementSubscriptionRefreshAtMillis?.let { isoDateTime(Date(it)) }}",
            )
            return
        }
        // The time is stamped before the enable-notifications operation is queued, so a second
        // call within the debounce window is skipped even if the first has not run yet.
        core.runtime.measurement.lastMeasurementSubscriptionRefreshAtMillis = nowMillis
        D3MeasurementPipelineLog.step(
            "MEAS_01B_2AA7_RESUBSCRIBE",
            D3MeasurementPipelineLog.Outcome.OK,
            "refresh_2AA7_cccd reason=$reason ble=${core.mutableSession.value.deviceAddress}",
        )
        Log.d("D3Ble", "Refreshing 2AA7 notification subscription reason=$reason")
        core.gattQueue.enqueue(GattOperation.EnableNotifications("00002aa7-0000-1000-8000-00805f9b34fb"))
    }

    /**
     * Entry point for each 2AA7 notification. Each parse result ends the method in its own branch,
     * and only a Reading updates the session, the store, the upload queue and alerts.
     */
    fun handleMeasurementPacket(rawValue: ByteArray) {
        val hex = rawValue.joinToString(separator = "") { "%02x".format(it) }
        Log.d(
            "D3Ble",
            "received 2AA7 notification bytes=${rawValue.size}",
        )
        D3MeasurementPipelineLog.step(
            "MEAS_02_HANDLER_ENTER",
            D3MeasurementPipelineLog.Outcome.OK,
            "handleMeasurementPacket bytes=${rawValue.size} hex=$hex totalReadingCount=${core.mutableSession.value.totalReadingCount} sampleMin=${core.mutableSession.value.sampleTimeMinutes}",
        )
        // Returns the payload to parse and a trace string. On every fallback path the payload is
        // the raw bytes.
        val (workingPayload, decryptTrace) = decryptMeasurementWithTrace(rawValue)
        // WARN only when the trace mentions a failure or a missing key. The short-payload skip
        // still logs OK.
        val decryptOutcome =
            if (!decryptTrace.contains("failed") && !decryptTrace.contains("no_custom_key")) {
                D3MeasurementPipelineLog.Outcome.OK
            } else {
                D3MeasurementPipelineLog.Outcome.WARN
            }
        D3MeasurementPipelineLog.step(
            "MEAS_03_DECRYPT",
            decryptOutcome,
            "$decryptTrace workingBytes=${workingPayload.size}",
        )

        // The device-clock receive time is the base timestamp the parser works from.
        val receivedAt = Date(core.deviceCurrentTimeMillis())
        // The highest valid sequence is one below totalReadingCount. For example, a count of 100
        // gives 99; a null count stays null.
        val maxValidSequence = core.mutableSession.value.totalReadingCount?.minus(1)
        val parseResult = core.readingParser.parseMeasurement(
            data = workingPayload,
            baseRecordedAt = receivedAt,
            sessionStartUtc = core.runtime.handshake.sessionStartTimeUtc,
            sampleIntervalMinutes = core.mutableSession.value.sampleTimeMinutes ?: 0,
            maxValidSequence = maxValidSequence,
        )

        // Invalid packets are dropped without touching the watchdog, so they never count as live
        // evidence.
        if (parseResult is D3ReadingParser.ParseResult.Invalid) {
            D3MeasurementPipelineLog.step(
                "MEAS_04_PARSE",
                D3MeasurementPipelineLog.Outcome.WARN,
                "parse_invalid reason=${parseResult.reason} decrypt=$decryptTrace maxValidSequence=$maxValidSequence sampleMin=${core.mutableSession.value.sampleTimeMinutes}",
            )
            return
        }

        if (parseResult == D3ReadingParser.ParseResult.HistoricalEnd) {
            D3MeasurementPipelineLog.step(
                "BFILL_03_END",
                D3MeasurementPipelineLog.Outcome.OK,
                "historical_packet_0xAA_end backfillInFlight=${core.backfillFlow.inFlight}",
            )
            core.backfillCoordinator.finishBackfill()
            return
        }

        // On RetryRange, the same in-flight range is requested again after the effect's delay,
        // posted on the main handler. If either bound is null, the backfill is finished instead.
        if (parseResult == D3ReadingParser.ParseResult.HistoricalError) {
            when (val err = core.backfillFlow.onHistoricalPacketError()) {
                is D3BackfillFlow.HistoricalErrorEffect.RetryRange -> {
                    val range = core.backfillFlow.inFlightStartSeq to core.backfillFlow.inFlightEndSeq
                    val start = range.first
                    val end = range.second
                    if (start != null && end != null) {
                        D3MeasurementPipelineLog.step(
                            "BFILL_03_END",
                            D3MeasurementPipelineLog.Outcome.WARN,
                            "historical_packet_0xBB_error retrying_range=$start..$end attempt=${core.backfillFlow.errorRetryCount}",
                        )
                        core.mainHandler.postDelayed(
                            { core.backfillCoordinator.requestHistoricalBackfill(start, end, true) },
                            err.delayMs,
                        )
                    } else {
                        core.backfillCoordinator.finishBackfill()
                    }
                    return
                }

                // Finish ends the backfill once D3BackfillFlow stops allowing retries.
                D3BackfillFlow.HistoricalErrorEffect.Finish -> {
                    D3MeasurementPipelineLog.step(
                        "BFILL_03_END",
                        D3MeasurementPipelineLog.Outcome.WARN,
                        "historical_packet_0xBB_error finishing_backfill retries=${core.backfillFlow.errorRetryCount}",
                    )
                    core.backfillCoordinator.finishBackfill()
                    return
                }
            }
        }

        if (parseResult is D3ReadingParser.ParseResult.Reading) {
            val parsedReading = parseResult.reading
            // Handshake flags are read before any clearing, so the log below can show which state
            // the live stream overrode.
            val wasVerifyPassword = core.handshake.pendingCommand == PendingCommand.VerifyPassword
            val wasActivate = core.handshake.pendingCommand == PendingCommand.Activate
            val awaitingActivate = core.handshake.awaitingActivateAfterStatus
            val awaitingActivateRecovery = core.handshakeState.awaitingActivateRecoveryReads
            val activate0x0aGrace = core.handshake.awaitingStreamRecoveryAfterActivate0x0a
            // A live reading that arrives while the UI still shows "Handshake failed" also counts
            // as proof that the session is working.
            val staleHandshakeFailedUiAfterReconnect =
                parsedReading.isHistory == false &&
                    core.mutableSession.value.handshakeStep == "Handshake failed"
            // If any of these holds, the measurement is taken as authoritative. The 2AAC timeout,
            // passive recovery, handshake state, manual pair block and re-pair flag are all
            // cleared.
            if (
                wasVerifyPassword ||
                wasActivate ||
                awaitingActivate ||
                awaitingActivateRecovery ||
                activate0x0aGrace ||
                staleHandshakeFailedUiAfterReconnect
            ) {
                Log.d(
                    "D3Ble",
                    "Fresh 2AA7 authoritative: pendingVerify=$wasVerifyPassword pendingActivate=$wasActivate awaitingActivate=$awaitingActivate activateRecovery=$awaitingActivateRecovery activate0x0aGrace=$activate0x0aGrace handshakeFailedRecover=$staleHandshakeFailedUiAfterReconnect",
                )
                core.cancel2AacResponseTimeout()
                core.runtime.recovery.passiveSessionRecoveryActive = false
                core.handshake.clearForLiveMeasurementAuthority()
                core.runtime.recovery.activateRecovery2AaaSessionStart = null
                core.reconnectCoordinator.clearManualPairBlock()
                core.sensorStatusStore.clearRePairRequiredWhenBackupVerified()
                if (wasVerifyPassword) {
                    Log.d(
                        "D3Ble",
                        "Cancelling stale 2AAC timeout because live measurement traffic present (was pending VerifyPassword)",
                    )
                } else if (wasActivate) {
                    Log.d(
                        "D3Ble",
                        "Cancelling stale 2AAC timeout because live measurement traffic present (was pending Activate)",
                    )
                } else if (awaitingActivate) {
                    Log.d(
                        "D3Ble",
                        "Fresh 2AA7 during post-verify; treating stream as authoritative, skipping Activate handshake",
                    )
                } else if (awaitingActivateRecovery) {
                    Log.d(
                        "D3Ble",
                        "Cancelling stale 2AAC timeout because live measurement traffic present (was in activate recovery)",
                    )
                } else if (activate0x0aGrace) {
                    Log.d("D3Ble", "Live 2AA7 after deferred Activate 0x0A; clearing grace recovery")
                } else if (staleHandshakeFailedUiAfterReconnect) {
                    Log.d("D3Ble", "Live 2AA7 after handshake-failed UI; reconciling to streaming")
                }
            }
            D3MeasurementPipelineLog.step(
                "MEAS_04_PARSE",
                D3MeasurementPipelineLog.Outcome.OK,
                "parse_reading seq=${parsedReading.sequenceNo} isHistory=${parsedReading.isHistory} glucoseMgdl=${parsedReading.glucoseMgdl} recordedAt=${parsedReading.recordedAt} sensorState=${parsedReading.sensorState} crcValid=${parsedReading.crcValid}",
            )
            DDotAuditLogger.sensorDataReceived(parsedReading.glucoseMgdl, parsedReading.isHistory)
            // The system clock and the core device clock are logged side by side so that
            // differences between them show up in the audit line.
            val deviceNowIso = isoDateTime(Date(System.currentTimeMillis()))
            val trustedMeasurementNowIso = isoDateTime(receivedAt)
            Log.d(
                "D3Ble",
                "measurement audit seq=${parsedReading.sequenceNo} isHistory=${parsedReading.isHistory} deviceNow=$deviceNowIso trustedNow=$trustedMeasurementNowIso sessionStartUtc=${core.runtime.handshake.sessionStartTimeUtc?.let(::isoDateTime)} parsedRecordedAt=${parsedReading.recordedAt}",
            )
            // The timestamp is sanitized before the duplicate check, so identities built from
            // timestamps use the corrected value.
            val reading = sanitizeReadingTimestamp(parsedReading)
            // Duplicates return before the watchdog reset and the session update, so they do not
            // count as new evidence.
            if (shouldIgnoreDuplicateMeasurement(reading)) {
                D3MeasurementPipelineLog.debug(
                    "MEAS_04_PARSE",
                    "skip_duplicate_measurement seq=${reading.sequenceNo} recordedAt=${reading.recordedAt} isHistory=${reading.isHistory}",
                )
                return
            }
            // Only live readings update the live receive time and end the first-live wait.
            // Stamping the subscription refresh time here also debounces the next 2AA7
            // resubscribe.
            if (!reading.isHistory) {
                core.runtime.measurement.lastLiveMeasurementReceivedAtMillis = core.deviceCurrentTimeMillis()
                core.runtime.measurement.lastMeasurementSubscriptionRefreshAtMillis = core.runtime.measurement
                    .lastLiveMeasurementReceivedAtMillis
                clearFirstLiveMeasurementWait()
            }
            // Every accepted reading, historical ones included, resets the watchdog stage and
            // cancels the pending run. This method does not re-arm it.
            core.runtime.measurement.measurementWatchdogStage = 0
            cancelMeasurementWatchdog()
            val handshakeStep = D3StreamingFlow.handshakeStepForMeasurementReading(
                isHistory = reading.isHistory,
                backfillInFlight = core.backfillFlow.inFlight,
            )
            val statusLabelForStore = D3StreamingFlow.statusLabelForStoreUpdate(
                sensorState = reading.sensorState,
                isHistory = reading.isHistory,
                connectionState = core.mutableSession.value.state,
                handshakeStep = handshakeStep,
            )
            // A historical reading changes only the step and canManuallyRefresh. A live reading
            // also moves the count, last glucose, sequence and time. For example, a count of 100
            // with live seq 100 becomes 101.
            core.mutableSession.value = if (reading.isHistory) {
                core.mutableSession.value.copy(
                    handshakeStep = handshakeStep,
                    canManuallyRefresh = true,
                )
            } else {
                core.mutableSession.value.copy(
                    // The live reading raises the count, so the next one passes before a status read.
                    totalReadingCount = maxOf(core.mutableSession.value.totalReadingCount ?: 0, reading.sequenceNo + 1),
                    lastGlucoseMgdl = reading.glucoseMgdl,
                    lastSequenceNo = reading.sequenceNo,
                    lastMeasurementAt = reading.recordedAt,
                    canManuallyRefresh = false,
                    manualRefreshReason = null,
                    handshakeStep = handshakeStep,
                )
            }
            // Positional call to the store in which only the device address, status label and
            // device name are non-null.
            core.sensorStatusStore.updateFromActivate(
                null,
                core.mutableSession.value.deviceAddress,
                null,
                statusLabelForStore,
                core.mutableSession.value.deviceName,
                null,
                null,
                null,
            )
            core.sensorStatusStore.clearPairingInProgress()
            if (!reading.isHistory) {
                // Only live readings reconcile the connected state.
                core.reconcileConnectedFromLiveMeasurement()
            }
            D3MeasurementPipelineLog.step(
                "MEAS_05_SESSION_UI",
                D3MeasurementPipelineLog.Outcome.OK,
                "session_snapshot lastGlucose=${reading.glucoseMgdl} lastSeq=${reading.sequenceNo} lastMeasurementAt=${reading.recordedAt} isHistory=${reading.isHistory} handshakeStep=${core.mutableSession.value.handshakeStep}",
            )

            // Without backend device and session ids the reading is never queued. The session,
            // store and alert updates still happen.
            val uploadIds =
                D3UploadIdentityPolicy.resolveForUpload(
                    backendDeviceId = core.sensorStatusStore.deviceId,
                    backendSessionId = core.sensorStatusStore.sessionId,
                )
            when (uploadIds) {
                is D3UploadIdentityPolicy.Decision.Skip ->
                    D3MeasurementPipelineLog.step(
                        "MEAS_06_LOCAL_QUEUE",
                        D3MeasurementPipelineLog.Outcome.WARN,
                        "skip_queue_skip_upload missing_device_or_session deviceId=${core.sensorStatusStore.deviceId} sessionId=${core.sensorStatusStore.sessionId} seq=${reading.sequenceNo} — readings will not reach server until backend ids exist",
                    )

                is D3UploadIdentityPolicy.Decision.Use -> {
                    val resolvedDeviceId = uploadIds.deviceId
                    val resolvedSessionId = uploadIds.sessionId
                    // Queueing and upload run on the IO scope, so this method continues to the
                    // alert step without waiting for them.
                    core.ioScope.launch {
                        core.syncManager.queueReading(
                            D3QueuedReading(
                                deviceId = resolvedDeviceId,
                                sessionId = resolvedSessionId,
                                sequenceNo = reading.sequenceNo,
                                recordedAt = reading.recordedAt,
                                glucoseMgdl = reading.glucoseMgdl,
                                qualityFlag = reading.qualityFlag,
                                sensorState = reading.sensorState,
                                rawPayload = rawValue.joinToString(separator = "") { "%02x".format(it) },
                                isHistory = reading.isHistory,
                                statusCode = reading.statusCode,
                                crcValid = reading.crcValid,
                            ),
                        )
                        D3MeasurementPipelineLog.step(
                            "MEAS_06_LOCAL_QUEUE",
                            D3MeasurementPipelineLog.Outcome.OK,
                            "queued_local seq=${reading.sequenceNo} recordedAt=${reading.recordedAt} isHistory=${reading.isHistory} deviceId=$resolvedDeviceId",
                        )
                        // The last processed sequence only moves forward. An older or equal
                        // sequence leaves it unchanged.
                        val lastSeq = core.syncManager.lastProcessedSequence(resolvedDeviceId, resolvedSessionId)
                        if (reading.sequenceNo > lastSeq) {
                            core.syncManager.saveLastProcessedSequence(
                                resolvedDeviceId,
                                resolvedSessionId,
                                reading.sequenceNo,
                            )
                        }
                        // During a backfill, uploads are batched, and a reading at or past the
                        // in-flight end sequence finishes the backfill. Otherwise the queue is
                        // uploaded at once.
                        if (core.backfillFlow.inFlight) {
                            core.backfillCoordinator.scheduleBackfillUpload()
                            val end = core.backfillFlow.inFlightEndSeq
                            if (end != null && reading.sequenceNo >= end) {
                                core.backfillCoordinator.finishBackfill()
                            }
                        } else {
                            core.launchUploadQueuedReadings(
                                resolvedDeviceId,
                                resolvedSessionId,
                                context = "live_reading_seq=${reading.sequenceNo}",
                            )
                        }
                    }
                }
            }

            D3MeasurementPipelineLog.step(
                "MEAS_08_ALERTS",
                D3MeasurementPipelineLog.Outcome.OK,
                "alerts_checked glucoseMgdl=${reading.glucoseMgdl} recordedAt=${reading.recordedAt} isHistory=${reading.isHistory}",
            )
            // Historical readings reach the alert manager too, with their isHistory flag.
            core.glucoseAlertManager.onNewReading(
                glucoseMgdl = reading.glucoseMgdl,
                recordedAt = reading.recordedAt,
                isHistory = reading.isHistory,
            )
            return
        }
    }

    /**
     * Counts as active when a GATT object exists and the session has a device address.
     */
    private fun bluetoothGattIsActive(): Boolean =
        core.gattClient.gatt != null && core.mutableSession.value.deviceAddress != null

    /**
     * Checks run in order: no key, then a payload under 16 bytes, then a failed decrypt. Each
     * returns the raw bytes with its own trace.
     */
    private fun decryptMeasurementWithTrace(rawValue: ByteArray): Pair<ByteArray, String> {
        val key = core.securityManager.currentCustomKey() ?: return rawValue to "no_custom_key_using_raw"
        if (rawValue.size < 16) return rawValue to "payload_lt_16_skip_aes"
        val decrypted = core.securityManager.aes128EcbDecrypt(rawValue, key)
        if (decrypted != null) return decrypted to "aes128_ecb_ok"
        return rawValue to "aes_decrypt_failed_using_raw_fallback"
    }

    /**
     * Only timestamps more than 60 s ahead of device time are changed, and an unparseable
     * timestamp is left as it is. A historical reading is placed back by one interval for each
     * step from the head. For example, a count of 100, seq 90 and 5 min give 9 steps, so the time
     * becomes now minus 45 min.
     */
    private fun sanitizeReadingTimestamp(reading: D3NormalizedReading): D3NormalizedReading {
        val recorded = parseIsoUtc(reading.recordedAt) ?: return reading
        val trustedNowMillis = core.deviceCurrentTimeMillis()
        val futureSlackMillis = 60_000L
        if (recorded.time <= trustedNowMillis + futureSlackMillis) return reading

        val normalIntervalMinutes = core.mutableSession.value.sampleTimeMinutes ?: 0
        val intervalMillis = normalIntervalMinutes.coerceAtLeast(0) * 60_000L
        val maxValidSequence = core.mutableSession.value.totalReadingCount?.minus(1)
        val corrected =
            if (reading.isHistory && intervalMillis > 0L && maxValidSequence != null) {
                // A sequence above the head would give a negative step count; it is clamped to 0,
                // which places the reading at now.
                val stepsFromHead = (maxValidSequence - reading.sequenceNo).coerceAtLeast(0)
                Date(trustedNowMillis - (stepsFromHead * intervalMillis))
            } else {
                // Live readings, an unknown interval or an unknown count all fall back to the
                // current device time.
                Date(trustedNowMillis)
            }
        Log.w(
            "D3Ble",
            "Sanitized future reading timestamp seq=${reading.sequenceNo} original=${reading.recordedAt} corrected=${isoDateTime(corrected)} isHistory=${reading.isHistory}",
        )
        return reading.copy(recordedAt = isoDateTime(corrected))
    }

    /**
     * Readings with seq 0 or above are keyed by sequence and history flag, so the same sequence is
     * accepted once as live and once as historical. Readings with a negative sequence are keyed by
     * time, glucose and flag.
     */
    private fun shouldIgnoreDuplicateMeasurement(reading: D3NormalizedReading): Boolean {
        val identity =
            if (reading.sequenceNo >= 0) {
                "seq|${reading.sequenceNo}|${reading.isHistory}"
            } else {
                "ts|${reading.recordedAt}|${reading.glucoseMgdl}|${reading.isHistory}"
            }
        if (core.runtime.measurement.recentMeasurementIdentities.contains(identity)) {
            Log.d(
                "D3Ble",
                "Ignoring duplicate 2AA7 measurement identity=$identity serial=${core.currentSerialNumber()} ble=${core.mutableSession.value.deviceAddress}",
            )
            return true
        }
        core.runtime.measurement.recentMeasurementIdentities.add(identity)
        // Keeps the filter at most 512 entries by removing whichever entry iteration returns
        // first.
        while (core.runtime.measurement.recentMeasurementIdentities.size > 512) {
            val first = core.runtime.measurement.recentMeasurementIdentities.firstOrNull() ?: break
            core.runtime.measurement.recentMeasurementIdentities.remove(first)
        }
        return false
    }
}
