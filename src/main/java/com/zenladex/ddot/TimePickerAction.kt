/*
 * Click handler that opens a date-time picker and writes the chosen Calendar into the shared
 * selection state, only for new records.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.ExerciseLogRecord
import java.util.Calendar

internal class TimePickerAction(
    private val existingRecord: ExerciseLogRecord?,
    private val context: Context,
    private val isSavingState: MutableState<Boolean>,
    private val selectedTimeState: MutableState<Calendar>,
) : () -> Unit {
    override fun invoke() {
        // While a save is in progress, or when an existing record is shown, the click does
        // nothing.
        if (!isSavingState.value && existingRecord == null) {
            // The picked Calendar replaces the current selection.
            showDateTimePicker(
                context = context,
                onDateTimeSelected = { selectedTimeState.value = it },
            )
        }
    }
}
