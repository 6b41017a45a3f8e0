/*
 * Each call raises a shared Compose int state by one; at Int.MAX_VALUE it wraps, but the value
 * still changes.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState

internal class IncrementMenstrualWellnessRefresh(
    private val menstrualWellnessRefresh: MutableIntState
): () -> Unit {
    override fun invoke() {
        menstrualWellnessRefresh.intValue =
            menstrualWellnessRefresh.intValue + 1
    }
}
