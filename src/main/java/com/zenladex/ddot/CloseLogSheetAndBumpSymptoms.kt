/*
 * Returns a callback that nulls the shared sheet state first and then raises the symptoms counter
 * by one, so a value of 3 becomes 4.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Closes the log sheet and increments [symptomsRefresh].
 */
@Suppress("FunctionName")
internal fun CloseLogSheetAndBumpSymptoms(
    activeLogSheet: MutableState<WellnessLogSheet?>,
    symptomsRefresh: MutableIntState,
): () -> Unit {
    return {
        activeLogSheet.value = null
        symptomsRefresh.intValue++
    }
}
