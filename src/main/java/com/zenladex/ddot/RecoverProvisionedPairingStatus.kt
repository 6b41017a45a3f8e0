/*
 * Shows "Pairing device, please wait" as the status and clears any attention reason in the
 * returned copy.
 */
package com.zenladex.ddot

internal object RecoverProvisionedPairingStatus : (BleSessionSnapshot) -> BleSessionSnapshot {
    override fun invoke(snapshot: BleSessionSnapshot): BleSessionSnapshot {
        return snapshot.copy(
            statusText = "Pairing device, please wait",
            d3AttentionReason = null
        )
    }
}
