/*
 * Returns a click callback that opens the date-time picker on the current recorded time.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.Calendar

internal fun recordedAtPickerOpener(
    context: Context,
    isSaving: MutableState<Boolean>,
    recordedAt: MutableState<Calendar>
): () -> Unit = {
    if (!isSaving.value) {
        showDateTimePicker(
            context = context,
            initialCalendar = recordedAt.value,
            onDateTimeSelected = recordedAtSelectionHandler(recordedAt))}
}
