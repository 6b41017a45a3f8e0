/*
 * Shows the step label given at construction as the status text and clears the attention reason,
 * so one class can serve any verify step.
 */
package com.zenladex.ddot

internal class StartVerifyStepStatus(private val handshakeStep: String) : (BleSessionSnapshot) -> BleSessionSnapshot {
    override fun invoke(snapshot: BleSessionSnapshot): BleSessionSnapshot {
        return snapshot.copy(
            statusText = handshakeStep,
            d3AttentionReason = null
        )
    }
}
