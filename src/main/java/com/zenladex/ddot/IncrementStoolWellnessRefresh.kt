/*
 * Each call increments a shared Compose int state by one, so composables reading it see a change.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState

internal class IncrementStoolWellnessRefresh(
    private val stoolWellnessRefresh: MutableIntState
): () -> Unit {
    override fun invoke() {
        stoolWellnessRefresh.intValue =
            stoolWellnessRefresh.intValue + 1
    }
}
