/*
 * When invoked, opens the shared date-time picker and stores the chosen Calendar into selectedDate
 * through SelectedDateChange.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.Calendar

private class OpenDateTimePicker(
    private val context: Context,
    private val selectedDate: MutableState<Calendar>
) : () -> Unit {
    override fun invoke() {
        showDateTimePicker(context, onDateTimeSelected = SelectedDateChange(selectedDate))
    }
}
