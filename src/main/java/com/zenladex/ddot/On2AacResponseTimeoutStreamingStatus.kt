package com.zenladex.ddot

/**
 * Unlike most status updates, this one also forces the state to Connected.
 */
internal object On2AacResponseTimeoutStreamingStatus : (BleSessionSnapshot) -> BleSessionSnapshot {
    override fun invoke(snapshot: BleSessionSnapshot): BleSessionSnapshot {
        return snapshot.copy(
            state = BleConnectionState.Connected,
            statusText = "Streaming",
            d3AttentionReason = null
        )
    }
}
