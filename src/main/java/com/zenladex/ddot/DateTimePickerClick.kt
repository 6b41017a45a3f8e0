/*
 * Click callback opening the date-time picker on recordedAt and storing the picked Calendar back.
 */
package com.zenladex.ddot

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.Calendar

private class DateTimePickerClick(
    private val context: Context,
    private val isSaving: MutableState<Boolean>,
    private val recordedAt: MutableState<Calendar>,
) : () -> Unit {
    override fun invoke() {
        // Ignored while saving, so the time can't change mid-save.
        if (!isSaving.value) {
            showDateTimePicker(context, recordedAt.value) { recordedAt.value = it }
        }
    }
}
