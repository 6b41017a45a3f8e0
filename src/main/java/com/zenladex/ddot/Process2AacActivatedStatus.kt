/*
 * Shows "Activated" as the session status and clears any pending attention reason on the returned
 * copy.
 */
package com.zenladex.ddot

internal object Process2AacActivatedStatus : (BleSessionSnapshot) -> BleSessionSnapshot {
    override fun invoke(snapshot: BleSessionSnapshot): BleSessionSnapshot {
        return snapshot.copy(
            statusText = "Activated",
            d3AttentionReason = null
        )
    }
}
