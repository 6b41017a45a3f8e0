/*
 * Builds a callback that, on each call, hides the active log sheet by setting the shared state to
 * null, then adds one to the mood counter.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Closes the log sheet and increments [moodRefresh]. */
@Suppress("FunctionName")
internal fun CloseLogSheetAndBumpMood(
    activeLogSheet: MutableState<WellnessLogSheet?>,
    moodRefresh: MutableIntState,
): () -> Unit {
    return {
        activeLogSheet.value = null
        moodRefresh.intValue++
    }
}
