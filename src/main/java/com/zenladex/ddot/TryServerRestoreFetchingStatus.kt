/*
 * Has the same effect as BeginHandshakeFetchingStatus: the status becomes "Fetching password" and
 * any attention reason is cleared.
 */
package com.zenladex.ddot

internal object TryServerRestoreFetchingStatus : (BleSessionSnapshot) -> BleSessionSnapshot {
    override fun invoke(snapshot: BleSessionSnapshot): BleSessionSnapshot {
        return snapshot.copy(
            statusText = "Fetching password",
            d3AttentionReason = null
        )
    }
}
