/*
 * Shows "Recovering verify acknowledgement" as the status and clears any attention reason; other
 * snapshot fields are copied unchanged.
 */
package com.zenladex.ddot

internal object RecoverVerifyAckStatus : (BleSessionSnapshot) -> BleSessionSnapshot {
    override fun invoke(snapshot: BleSessionSnapshot): BleSessionSnapshot {
        return snapshot.copy(
            statusText = "Recovering verify acknowledgement",
            d3AttentionReason = null
        )
    }
}
