package com.zenladex.ddot

/** Coroutine body for the handshake bridge's IO launch; runs the given suspend block. */
internal class D3BleSessionCoreHandshakeBridgeLaunchIo(
    private val block: suspend () -> Unit,
) {
    /**
     * Runs the block in the caller's coroutine; no dispatcher switch happens here.
     */
    suspend operator fun invoke() {
        block()
    }
}
