/*
 * Sets "Reading factory code" like Process2AacReadingFactoryCodeStatus does, but also clears the
 * attention reason on the copy.
 */
package com.zenladex.ddot

internal object RecoverVerifyAckReadingFactoryCodeStatus : (BleSessionSnapshot) -> BleSessionSnapshot {
    override fun invoke(snapshot: BleSessionSnapshot): BleSessionSnapshot {
        return snapshot.copy(
            statusText = "Reading factory code",
            d3AttentionReason = null
        )
    }
}
