/*
 * Bumps a shared Compose int state by one per call, turning each trigger into a new value.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState

internal class IncrementUrineWellnessRefresh(
    private val urineWellnessRefresh: MutableIntState
): () -> Unit {
    override fun invoke() {
        urineWellnessRefresh.intValue =
            urineWellnessRefresh.intValue + 1
    }
}
