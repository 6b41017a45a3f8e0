/*
 * Bumps a shared Compose int state by one on every call, giving readers a fresh value each
 * trigger.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState

internal class IncrementMoodWellnessRefresh(
    private val moodWellnessRefresh: MutableIntState
): () -> Unit {
    override fun invoke() {
        moodWellnessRefresh.intValue =
            moodWellnessRefresh.intValue + 1
    }
}
