/*
 * Sets the session status to "Recovery required" with a missing saved-password attention reason;
 * the data-class copy keeps every other field.
 */
package com.zenladex.ddot

internal object BeginHandshakeFetchMissStatus : (BleSessionSnapshot) -> BleSessionSnapshot {
    override fun invoke(snapshot: BleSessionSnapshot): BleSessionSnapshot {
        return snapshot.copy(
            statusText = "Recovery required",
            d3AttentionReason = "Saved D3 password not found on this device."
        )
    }
}
