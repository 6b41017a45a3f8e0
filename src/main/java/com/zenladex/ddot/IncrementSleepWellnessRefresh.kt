/*
 * Raises a shared Compose int state by one on each call, so every trigger yields a distinct value.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState

internal class IncrementSleepWellnessRefresh(
    private val sleepWellnessRefresh: MutableIntState
): () -> Unit {
    override fun invoke() {
        sleepWellnessRefresh.intValue =
            sleepWellnessRefresh.intValue + 1
    }
}
