/*
 * Three outcomes for one scan result: ignore it, only queue its candidate, or connect at once.
 */
package com.zenladex.ddot

/** Outcome of evaluating one scan result for auto-reconnect. */
sealed class AutoReconnectScanEvaluation {
    data object Ignore : AutoReconnectScanEvaluation()
    data class QueueOnly(
        val address: String,
        val candidate: ReconnectScanCandidate,
    ) : AutoReconnectScanEvaluation()
    /**
     * Only this case carries the advertised name, and that name may be null.
     */
    data class ConnectNow(
        val address: String,
        val advertisedName: String?,
        val candidate: ReconnectScanCandidate,
    ) : AutoReconnectScanEvaluation()
}
