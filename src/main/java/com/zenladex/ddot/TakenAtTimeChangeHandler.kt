/*
 * Replaces the taken-at state with the calendar it receives; the whole Calendar is swapped, date
 * fields included.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import java.util.Calendar

internal class TakenAtTimeChangeHandler(
    private val takenAtCal: MutableState<Calendar>,
) : (Calendar) -> Unit {
    override fun invoke(it: Calendar) {
        takenAtCal.value = it
    }
}
