/*
 * Sets the status to "Reading factory code" but, unlike the similar updates, leaves
 * d3AttentionReason as it was.
 */
package com.zenladex.ddot

internal object Process2AacReadingFactoryCodeStatus : (BleSessionSnapshot) -> BleSessionSnapshot {
    override fun invoke(snapshot: BleSessionSnapshot): BleSessionSnapshot {
        return snapshot.copy(
            statusText = "Reading factory code"
        )
    }
}
