/*
 * Decides when to ask for a range of historical readings, remembers the one range currently
 * requested, and maps device responses to retry or finish outcomes. evaluateBackfillTrigger runs
 * its skip checks in order and yields a RequestRange; after sending it, the caller reports back
 * through markRequestSent, which stores the range used by later duplicate checks and retries.
 * onParsed2A52Response and onHistoricalPacketError read that stored range and raise separate retry
 * counters. Outcomes are returned as sealed values, so delays and resends stay with the caller.
 */
package com.zenladex.ddot

/**
 * Owns D3 historical-backfill orchestration (trigger decisions, in-flight tracking, retries).
 * Does not perform BLE sends.
 */
class D3BackfillFlow(private val syncManager: D3SyncManager) {

    /**
     * Only resetState sets this back to false, so the duplicate check keeps seeing the last range
     * until a reset.
     */
    var inFlight: Boolean = false
        private set
    var inFlightStartSeq: Int? = null
        private set
    var inFlightEndSeq: Int? = null
        private set
    var busyRetryCount: Int = 0
        private set
    var errorRetryCount: Int = 0
        private set

    fun resetState() {
        inFlight = false
        inFlightStartSeq = null
        inFlightEndSeq = null
        busyRetryCount = 0
        errorRetryCount = 0
    }

    fun evaluateBackfillTrigger(
        handshakeStep: String?,
        pendingCommand: PendingCommand?,
        totalReadingCount: Int,
        deviceId: String?,
        sessionId: String?,
        activeStreamingSteps: Set<String> = ActiveStreamingSteps
    ): TriggerEvaluation {
        if (D3BackfillCandidateSelection.shouldSkipTriggerForHandshakeOrPending(
                handshakeStep, activeStreamingSteps, pendingCommand, totalReadingCount
            )
        ) {
            return TriggerEvaluation.SkipHandshakePendingOrCount
        }
        if (deviceId.isNullOrBlank()) return TriggerEvaluation.SkipNoDeviceId
        if (sessionId.isNullOrBlank()) return TriggerEvaluation.SkipNoSessionId

        // Index of the newest reading: 250 readings give 249, while zero readings give -1 and
        // skip.
        val last = totalReadingCount - 1
        if (last < 0) return TriggerEvaluation.SkipNothingToBackfill

        val lastProcessed = syncManager.validatedLastProcessedSequence(
            deviceId, sessionId, totalReadingCount, last
        )
        // Equal to last means every reading up to the newest is already processed.
        if (lastProcessed >= last) return TriggerEvaluation.SkipNothingToBackfill

        // Request at most 100 readings per backfill chunk
        val range = D3BackfillCandidateSelection.computeBackfillRange(
            totalReadingCount, lastProcessed, 100
        ) ?: return TriggerEvaluation.SkipNothingToBackfill

        val (start, stop) = range
        // Blocks re-requesting a range that matches the one still marked in flight.
        if (D3BackfillCandidateSelection.isDuplicateInFlightRequest(
                inFlight, inFlightStartSeq, inFlightEndSeq, start, stop
            )
        ) {
            return TriggerEvaluation.SkipDuplicateInFlight
        }

        return TriggerEvaluation.RequestRange(start, stop)
    }

    /**
     * Both counters survive a retry, so limits count all resends of one range rather than
     * restarting each time.
     */
    fun markRequestSent(startSeq: Int, stopSeq: Int, isRetry: Boolean) {
        inFlight = true
        inFlightStartSeq = startSeq
        inFlightEndSeq = stopSeq
        if (!isRetry) {
            busyRetryCount = 0
            errorRetryCount = 0
        }
    }

    fun onParsed2A52Response(
        success: Boolean,
        status: Int,
        maxBusyRetries: Int = 3,
        busyRetryMs: Long = 6000L
    ): Parsed2A52Effect {
        // A success clears only the busy counter; errorRetryCount is left as it was.
        if (success) {
            busyRetryCount = 0
            return Parsed2A52Effect.AckSuccessResetBusy
        }
        // Status 6 means the device is busy; retry the same range
        val busy = status == 6
        val range = inFlightStartSeq to inFlightEndSeq
        // A busy retry needs a stored range to resend. With maxBusyRetries 3, the first three busy
        // replies retry after busyRetryMs, and the fourth finishes.
        if (busy && busyRetryCount < maxBusyRetries &&
            range.first != null && range.second != null
        ) {
            busyRetryCount++
            return Parsed2A52Effect.RetryBusySameRange(busyRetryMs)
        }
        return Parsed2A52Effect.FinishBackfill
    }

    fun onHistoricalPacketError(maxErrorRetries: Int = 1): HistoricalErrorEffect {
        // With the default limit of 1, the first error retries after 3000 ms and the second
        // finishes.
        if (inFlightStartSeq != null && inFlightEndSeq != null &&
            errorRetryCount < maxErrorRetries
        ) {
            errorRetryCount++
            return HistoricalErrorEffect.RetryRange(3000L)
        }
        return HistoricalErrorEffect.Finish
    }

    /** Handshake step to restore after backfill completes. */
    fun handshakeStepAfterFinish(hasReceived2Aa7: Boolean): String =
        if (hasReceived2Aa7) "Streaming" else "Connected, waiting for data"

    /**
     * Every skip reason has its own case, so callers can tell why no request was made.
     */
    sealed class TriggerEvaluation {
        data object SkipHandshakePendingOrCount : TriggerEvaluation()
        data object SkipNoDeviceId : TriggerEvaluation()
        data object SkipNoSessionId : TriggerEvaluation()
        data object SkipNothingToBackfill : TriggerEvaluation()
        data object SkipDuplicateInFlight : TriggerEvaluation()
        data class RequestRange(val startSeq: Int, val stopSeq: Int) : TriggerEvaluation()
    }

    sealed class Parsed2A52Effect {
        data object AckSuccessResetBusy : Parsed2A52Effect()
        data class RetryBusySameRange(val delayMs: Long) : Parsed2A52Effect()
        data object FinishBackfill : Parsed2A52Effect()
    }

    sealed class HistoricalErrorEffect {
        data class RetryRange(val delayMs: Long) : HistoricalErrorEffect()
        data object Finish : HistoricalErrorEffect()
    }
}
