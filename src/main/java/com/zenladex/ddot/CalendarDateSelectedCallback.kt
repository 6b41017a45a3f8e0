/*
 * Stores a chosen Calendar into shared Compose state and clears the date-of-birth focus flag,
 * acting as a (Calendar) -> Unit.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import java.util.Calendar

private class CalendarDateSelectedCallback(
    private val selectedDate: MutableState<Calendar?>,
    private val isDobFocused: MutableState<Boolean>
) : (Calendar) -> Unit {
    override fun invoke(calendar: Calendar) {
        selectedDate.value = calendar
        isDobFocused.value = false
    }
}
