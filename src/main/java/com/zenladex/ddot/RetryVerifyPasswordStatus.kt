/*
 * Reports that password verification is being retried and clears any attention reason on the
 * returned snapshot copy.
 */
package com.zenladex.ddot

internal object RetryVerifyPasswordStatus : (BleSessionSnapshot) -> BleSessionSnapshot {
    override fun invoke(snapshot: BleSessionSnapshot): BleSessionSnapshot {
        return snapshot.copy(
            statusText = "Retrying password verification",
            d3AttentionReason = null
        )
    }
}
