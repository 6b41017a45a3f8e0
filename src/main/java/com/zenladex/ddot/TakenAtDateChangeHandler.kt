/*
 * Replaces the taken-at state with the calendar it receives, so composables that read that state
 * are redrawn.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import java.util.Calendar

internal class TakenAtDateChangeHandler(
    private val takenAtCal: MutableState<Calendar>,
) : (Calendar) -> Unit {
    override fun invoke(it: Calendar) {
        takenAtCal.value = it
    }
}
