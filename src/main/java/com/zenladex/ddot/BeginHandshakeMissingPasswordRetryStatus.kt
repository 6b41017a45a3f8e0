/*
 * Gives the same "Recovery required" status and missing-password attention reason as
 * BeginHandshakeFetchMissStatus, returned as a new snapshot copy.
 */
package com.zenladex.ddot

internal object BeginHandshakeMissingPasswordRetryStatus : (BleSessionSnapshot) -> BleSessionSnapshot {
    override fun invoke(snapshot: BleSessionSnapshot): BleSessionSnapshot {
        return snapshot.copy(
            statusText = "Recovery required",
            d3AttentionReason = "Saved D3 password not found on this device."
        )
    }
}
