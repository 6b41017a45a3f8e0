/*
 * Fetches stored historical readings from the sensor over BLE. maybeTriggerBackfill asks
 * core.backfillFlow whether a range is missing, and requestHistoricalBackfill writes a
 * stored-records command to characteristic 2A52 through the GATT queue. Each reply reaches
 * handle2A52Response, which decrypts it if needed, parses it and lets the flow choose one of three
 * paths: rearm the timeout, retry the same range after a delay, or finish. All timers run on
 * core.mainHandler. finishBackfill clears the backfill state, updates the session's handshake
 * step, starts uploading queued readings and reads 2AA9.
 */
package com.zenladex.ddot

import android.os.Build
import android.util.Log

/**
 * Keeps no range bookkeeping of its own. In-flight ranges live in core.backfillFlow, and this
 * class only owns the two runnables it posts and cancels.
 */
internal class D3BleBackfillCoordinator(
    private val core: D3BleSessionCore,
) {
    /**
     * Fires 15 seconds after the last request or success ack. Each reschedule removes the pending
     * copy first, so only the newest deadline counts.
     */
    private val backfillTimeoutRunnable = Runnable {
        finishBackfill()
    }

    /**
     * Identity is resolved when the runnable runs, not when it is scheduled. It therefore uses
     * whatever ids the status store holds once the delay ends, and a Skip decision drops the
     * upload without any log.
     */
    private val backfillUploadRunnable = Runnable {
        when (val identity = D3UploadIdentityPolicy.resolveForUpload(core.sensorStatusStore.deviceId, core.sensorStatusStore.sessionId)) {
            is D3UploadIdentityPolicy.Decision.Use -> {
                core.launchUploadQueuedReadings(identity.deviceId, identity.sessionId, "backfillUploadRunnable")
            }
            is D3UploadIdentityPolicy.Decision.Skip -> { }
        }
    }

    fun handle2A52Response(rawValue: ByteArray) {
        // A null from decrypt2A52 (empty input, no custom key, or a failed decrypt) falls back to
        // the raw bytes. A parse failure returns without touching the flow, so only the timeout
        // can then end the backfill.
        val plaintext = decrypt2A52(rawValue) ?: rawValue
        val response = core.protocolManager.parse2A52Response(plaintext) ?: return
        when (
            val effect = core.backfillFlow.onParsed2A52Response(
                success = response.success,
                status = response.status,
            )
        ) {
            // A success ack only rearms the 15 s timeout, which keeps the backfill open while
            // further replies arrive.
            D3BackfillFlow.Parsed2A52Effect.AckSuccessResetBusy -> {
                scheduleBackfillTimeout()
            }
            is D3BackfillFlow.Parsed2A52Effect.RetryBusySameRange -> {
                // The retry range is read back from the flow's in-flight fields. If either one is
                // null, the range cannot be rebuilt and the backfill ends instead.
                val rs = core.backfillFlow.inFlightStartSeq
                val re = core.backfillFlow.inFlightEndSeq
                core.diagnosticLogger.warn(
                    "backfill",
                    "2a52_retry_busy",
                    mapOf(
                        "delayMs" to effect.delayMs.toString(),
                        "range" to "${rs ?: "?"}..${re ?: "?"}",
                    ),
                )
                if (rs != null && re != null) {
                    // The retry is flagged isRetry=true so markRequestSent can tell it apart from
                    // a fresh request. The delay comes from the flow's decision.
                    core.mainHandler.postDelayed(
                        { requestHistoricalBackfill(rs, re, isRetry = true) },
                        effect.delayMs,
                    )
                } else {
                    finishBackfill()
                }
            }
            D3BackfillFlow.Parsed2A52Effect.FinishBackfill -> finishBackfill()
        }
    }

    /**
     * A null result means "use the raw bytes". For example, a 16-byte value whose first byte is
     * not 0x1C is AES-128-ECB decrypted with the current custom key and then PKCS#7 unpadded. If
     * unpadding fails, the decrypted block is kept. Values starting with 0x1C, or of any other
     * length, come back unchanged.
     */
    private fun decrypt2A52(rawValue: ByteArray): ByteArray? {
        if (rawValue.isEmpty()) return null
        // Masking with 0xFF turns the signed byte into 0..255 before the opcode comparison.
        val rawOpcode = rawValue[0].toInt() and 0xFF
        // 0x1C ile başlamayan yanıtlar özel anahtarla şifrelenmiş kabul ediliyor
        if (rawOpcode != 0x1C) {
            val key = core.securityManager.currentCustomKey() ?: return null
            if (rawValue.size == 16) {
                val decrypted = core.securityManager.aes128EcbDecrypt(rawValue, key) ?: return null
                return core.securityManager.unpadPkcs7(decrypted) ?: decrypted
            }
        }
        return rawValue
    }

    fun maybeTriggerBackfill(totalReadingCount: Int) {
        val evaluation = core.backfillFlow.evaluateBackfillTrigger(
            handshakeStep = core.mutableSession.value.handshakeStep,
            pendingCommand = core.handshake.pendingCommand,
            totalReadingCount = totalReadingCount,
            deviceId = core.sensorStatusStore.deviceId,
            sessionId = core.sensorStatusStore.sessionId,
        )
        when (evaluation) {
            D3BackfillFlow.TriggerEvaluation.SkipHandshakePendingOrCount -> {
                D3MeasurementPipelineLog.debug(
                    "BFILL_01_TRIGGER",
                    "skip handshakeStep=${core.mutableSession.value.handshakeStep} pendingCommand=${core.handshake.pendingCommand} totalReadingCount=$totalReadingCount",
                )
            }
            D3BackfillFlow.TriggerEvaluation.SkipNoDeviceId -> {
                D3MeasurementPipelineLog.debug("BFILL_01_TRIGGER", "skip no_deviceId")
            }
            D3BackfillFlow.TriggerEvaluation.SkipNoSessionId -> {
                D3MeasurementPipelineLog.debug("BFILL_01_TRIGGER", "skip no_sessionId")
            }
            D3BackfillFlow.TriggerEvaluation.SkipNothingToBackfill -> {
                // Sequences are zero-based. A count of 120 gives 119. A count of 0 gives -1, and
                // then no lookup or log happens.
                val maxValidSequence = totalReadingCount - 1
                val deviceId = core.sensorStatusStore.deviceId
                val sessionId = core.sensorStatusStore.sessionId
                if (deviceId != null && sessionId != null && maxValidSequence >= 0) {
                    // Looked up only to log how far processing has reached; the result does not
                    // change any state here.
                    val lastProcessed = core.syncManager.validatedLastProcessedSequence(
                        deviceId,
                        sessionId,
                        totalReadingCount,
                        maxValidSequence,
                    )
                    D3MeasurementPipelineLog.debug(
                        "BFILL_01_TRIGGER",
                        "nothing_to_backfill lastProcessed=$lastProcessed maxValidSequence=$maxValidSequence",
                    )
                }
            }
            D3BackfillFlow.TriggerEvaluation.SkipDuplicateInFlight -> { }
            is D3BackfillFlow.TriggerEvaluation.RequestRange -> {
                D3MeasurementPipelineLog.step(
                    "BFILL_01_TRIGGER",
                    D3MeasurementPipelineLog.Outcome.OK,
                    "will_request_history startSeq=${evaluation.startSeq} stopSeq=${evaluation.stopSeq} totalReadingCount=$totalReadingCount",
                )
                // The range is sent exactly as the flow computed it, with isRetry left at false.
                requestHistoricalBackfill(evaluation.startSeq, evaluation.stopSeq)
            }
        }
    }

    /**
     * Preconditions are checked in order: startSeq not above stopSeq (equal means a single
     * record), a buildable command, a connected GATT and a discovered 2A52 characteristic. Any
     * failure returns before the flow is marked, so no timeout gets armed.
     */
    fun requestHistoricalBackfill(startSeq: Int, stopSeq: Int, isRetry: Boolean = false) {
        if (startSeq > stopSeq) return
        val operation = core.protocolManager.buildReportStoredRecordsCommand(startSeq, stopSeq) ?: return
        core.gattClient.gatt ?: return
        core.discoveredCharacteristics["00002a52-0000-1000-8000-00805f9b34fb"] ?: return
        // The flow is marked before the write is enqueued, so a fast reply already finds the
        // in-flight range set.
        core.backfillFlow.markRequestSent(startSeq, stopSeq, isRetry)
        D3MeasurementPipelineLog.step(
            "BFILL_02_REQUEST",
            D3MeasurementPipelineLog.Outcome.OK,
            "2A52_write range=$startSeq..$stopSeq retry=$isRetry",
        )
        core.diagnosticLogger.info(
            "backfill",
            "2a52_request_range",
            mapOf("startSeq" to startSeq.toString(), "stopSeq" to stopSeq.toString(), "retry" to isRetry.toString()),
        )
        core.mutableSession.value = core.mutableSession.value.copy(
            statusText = null,
            handshakeStep = "Syncing past data",
        )
        // The timeout is armed before the write, so a reply that never arrives still ends the
        // backfill.
        scheduleBackfillTimeout()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            core.gattQueue.enqueue(GattOperation.WriteCharacteristic("00002a52-0000-1000-8000-00805f9b34fb", operation))
        } else {
            core.gattQueue.enqueue(GattOperation.WriteCharacteristic("00002a52-0000-1000-8000-00805f9b34fb", operation))
        }
    }

    fun finishBackfill() {
        // A call with no request in flight does nothing, for example a timeout that fires after
        // the backfill has already ended.
        if (!core.backfillFlow.inFlight) return
        // The ids are captured before the reset, and the upload further down uses these captured
        // values.
        val deviceId = core.sensorStatusStore.deviceId
        val sessionId = core.sensorStatusStore.sessionId
        resetBackfillState()

        // Either live timestamp counts. The result picks the handshake step label and decides
        // whether the first-measurement grace window starts.
        val hasLiveMeasurement =
            core.runtime.measurement.lastLiveMeasurementReceivedAtMillis != null ||
                core.mutableSession.value.lastMeasurementAt != null
        core.diagnosticLogger.info(
            category = "backfill",
            message = "finish_backfill",
            meta = mapOf("hasLiveMeasurement" to hasLiveMeasurement.toString())
        )
        core.mutableSession.value = core.mutableSession.value.copy(
            statusText = null,
            handshakeStep = core.backfillFlow.handshakeStepAfterFinish(hasLiveMeasurement),
        )
        if (!hasLiveMeasurement) {
            Log.d("D3Ble", "finishBackfill: no 2AA7 received yet, using 'Connected, waiting for data' until first measurement")
            // Henüz 2AA7 gelmediyse ilk canlı ölçüm için bekleme süresi başlatılıyor
            core.measurementCoordinator.ensureFirstLiveMeasurementGraceWindow()
        }

        // Cihaz ve oturum kimliği varsa kuyruktaki okumalar yükleniyor
        deviceId?.takeIf { it.isNotBlank() }?.let { did ->
            sessionId?.takeIf { it.isNotBlank() }?.let { sid ->
                core.launchUploadQueuedReadings(did, sid, "finishBackfill")
            }
        }
        // These two steps run whether or not a queued upload was launched.
        core.readCharacteristic("00002aa9-0000-1000-8000-00805f9b34fb")
        core.measurementCoordinator.scheduleMeasurementWatchdog()
    }

    fun scheduleBackfillTimeout() {
        // Cancelling first keeps at most one timeout pending.
        core.mainHandler.removeCallbacks(backfillTimeoutRunnable)
        core.mainHandler.postDelayed(backfillTimeoutRunnable, 15000L)
    }

    fun scheduleBackfillUpload() {
        core.mainHandler.removeCallbacks(backfillUploadRunnable)
        // A 300 ms debounce. Calls made within that window collapse into a single upload run.
        core.mainHandler.postDelayed(backfillUploadRunnable, 300)
    }

    /**
     * Cancels both timers after resetting the flow, so neither can fire against cleared state.
     */
    fun resetBackfillState() {
        core.backfillFlow.resetState()
        core.mainHandler.removeCallbacks(backfillTimeoutRunnable)
        core.mainHandler.removeCallbacks(backfillUploadRunnable)
    }
}
