package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.ExerciseLogRecord
import java.util.Calendar

private class TimePickerAction(
    private val existingRecord: ExerciseLogRecord?,
    private val context: Context,
    private val isSavingState: MutableState<Boolean>,
    private val selectedTimeState: MutableState<Calendar>,
) : () -> Unit {
    override fun invoke() {
        // The picker opens only for a new record and never while saving; otherwise the tap does
        // nothing.
        if (!isSavingState.value && existingRecord == null) {
            // The current selection seeds the picker, and the picked Calendar replaces it.
            showDateTimePicker(
                context = context,
                value = selectedTimeState.value,
                onPick = { selectedTimeState.value = it },
            )
        }
    }
}
