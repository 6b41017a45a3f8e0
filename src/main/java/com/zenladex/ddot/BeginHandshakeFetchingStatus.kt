/*
 * Shows "Fetching password" as the session status and clears any attention reason; the other
 * fields are copied unchanged.
 */
package com.zenladex.ddot

internal object BeginHandshakeFetchingStatus : (BleSessionSnapshot) -> BleSessionSnapshot {
    override fun invoke(snapshot: BleSessionSnapshot): BleSessionSnapshot {
        return snapshot.copy(
            statusText = "Fetching password",
            d3AttentionReason = null
        )
    }
}
