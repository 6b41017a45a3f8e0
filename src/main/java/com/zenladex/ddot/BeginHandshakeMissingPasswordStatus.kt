/*
 * Has the same effect as BeginHandshakeMissingPasswordRetryStatus: the copy gets "Recovery
 * required" and the missing saved-password attention reason.
 */
package com.zenladex.ddot

internal object BeginHandshakeMissingPasswordStatus : (BleSessionSnapshot) -> BleSessionSnapshot {
    override fun invoke(snapshot: BleSessionSnapshot): BleSessionSnapshot {
        return snapshot.copy(
            statusText = "Recovery required",
            d3AttentionReason = "Saved D3 password not found on this device."
        )
    }
}
