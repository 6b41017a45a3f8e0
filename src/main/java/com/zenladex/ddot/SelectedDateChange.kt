/*
 * Callback that replaces the selected date state with whatever Calendar it receives.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import java.util.Calendar

internal class SelectedDateChange(
    private val selectedDate: MutableState<Calendar>
) : (Calendar) -> Unit {
    override fun invoke(it: Calendar) {
        selectedDate.value = it
    }
}
