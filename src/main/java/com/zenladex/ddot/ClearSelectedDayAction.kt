/*
 * Clears the shared selected-day state by setting it to null whenever this callback is invoked.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

import java.util.Date

internal class ClearSelectedDayAction(private val selectedDay: MutableState<Date?>) : () -> Unit {
    override fun invoke() {
        selectedDay.value = null
    }
}
