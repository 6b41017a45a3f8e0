/*
 * Adds one to a shared Compose int state per call; the value changes every time, even when
 * wrapping.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState

internal class IncrementSymptomsWellnessRefresh(
    private val symptomsWellnessRefresh: MutableIntState
): () -> Unit {
    override fun invoke() {
        symptomsWellnessRefresh.intValue =
            symptomsWellnessRefresh.intValue + 1
    }
}
