/*
 * Works as a click handler: unless a save is in progress, it opens the date-time picker seeded
 * with the current recordedAt value and writes the picked Calendar back into that state.
 */
package com.zenladex.ddot

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.Calendar

internal class RecordedAtPickerClick(
    private val context: Context,
    private val isSaving: MutableState<Boolean>,
    private val recordedAt: MutableState<Calendar>,
) : () -> Unit {
    override fun invoke() {
        if (!isSaving.value) {
            showDateTimePicker(
                context,
                recordedAt.value,
                { selectedCalendar: Calendar ->
                    recordedAt.value = selectedCalendar
                },
            )
        }
    }
}
