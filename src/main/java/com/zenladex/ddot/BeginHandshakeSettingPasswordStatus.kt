/*
 * Shows "Setting password" as the session status and clears any attention reason on the copied
 * snapshot.
 */
package com.zenladex.ddot

internal object BeginHandshakeSettingPasswordStatus : (BleSessionSnapshot) -> BleSessionSnapshot {
    override fun invoke(snapshot: BleSessionSnapshot): BleSessionSnapshot {
        return snapshot.copy(
            statusText = "Setting password",
            d3AttentionReason = null
        )
    }
}
