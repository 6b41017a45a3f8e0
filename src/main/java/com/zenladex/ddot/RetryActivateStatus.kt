/*
 * Reports that transmitter activation is being retried and clears any attention reason on the
 * returned snapshot copy.
 */
package com.zenladex.ddot

internal object RetryActivateStatus : (BleSessionSnapshot) -> BleSessionSnapshot {
    override fun invoke(snapshot: BleSessionSnapshot): BleSessionSnapshot {
        return snapshot.copy(
            statusText = "Retrying transmitter activation",
            d3AttentionReason = null
        )
    }
}
