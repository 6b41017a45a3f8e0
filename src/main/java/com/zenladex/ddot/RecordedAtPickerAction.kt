/*
 * Opens a date-time picker that starts from the current recordedAt value and writes the picked
 * Calendar back through RecordedAtSetter, and does nothing while a save is in progress.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.Calendar

private class RecordedAtPickerAction(
    private val context: Context,
    private val isSaving: MutableState<Boolean>,
    private val recordedAt: MutableState<Calendar>,
) : () -> Unit {
    override fun invoke() {
        if (!isSaving.value) {
            showDateTimePicker(context, recordedAt.value, RecordedAtSetter(recordedAt))
        }
    }
}
