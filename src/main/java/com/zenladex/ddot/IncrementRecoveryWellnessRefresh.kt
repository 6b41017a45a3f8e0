/*
 * Adds one to a shared Compose int state per call; past Int.MAX_VALUE it wraps yet still changes.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState

internal class IncrementRecoveryWellnessRefresh(
    private val recoveryWellnessRefresh: MutableIntState
): () -> Unit {
    override fun invoke() {
        recoveryWellnessRefresh.intValue =
            recoveryWellnessRefresh.intValue + 1
    }
}
