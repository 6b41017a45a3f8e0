/*
 * Gates backfill triggers, picks the next inclusive sequence range to request in chunks, and
 * detects a request that matches the one already in flight; all three are pure checks on passed-in
 * state.
 */
package com.zenladex.ddot

/**
 * Pure control-flow decisions for D3 backfill range-command queue behavior.
 */
object D3BackfillCandidateSelection {

    fun shouldSkipTriggerForHandshakeOrPending(
        handshakeStep: String?,
        activeStreamingSteps: Set<String>,
        pendingCommand: PendingCommand?,
        totalReadingCount: Int,
    ): Boolean {
        return handshakeStep !in activeStreamingSteps ||
            pendingCommand != null ||
            totalReadingCount <= 0
    }

    fun computeBackfillRange(
        totalReadingCount: Int,
        lastProcessed: Int,
        chunkSize: Int,
    ): Pair<Int, Int>? {
        val newestSeq = totalReadingCount - 1
        if (newestSeq < 0) return null
        if (lastProcessed >= newestSeq) return null

        val nextStart = when {
            // With nothing processed yet (negative lastProcessed), the first chunk ends at the
            // newest reading; for example, 100 readings with chunk size 10 give 90..99.
            lastProcessed < 0 -> (newestSeq - chunkSize + 1).coerceAtLeast(0)
            else -> lastProcessed + 1
        }
        val nextEnd = minOf(newestSeq, nextStart + chunkSize - 1)
        // Guards against a non-positive chunkSize, which would make the end fall before the start.
        if (nextStart > nextEnd) return null
        return Pair(nextStart, nextEnd)
    }

    fun isDuplicateInFlightRequest(
        inFlight: Boolean,
        inFlightStart: Int?,
        inFlightEnd: Int?,
        startSeq: Int,
        stopSeq: Int,
    ): Boolean {
        return inFlight &&
            inFlightStart != null &&
            inFlightStart == startSeq &&
            inFlightEnd != null &&
            inFlightEnd == stopSeq
    }
}
