/*
 * Opens a date-time picker seeded with recordedAt and writes the picked Calendar back into it.
 */
package com.zenladex.ddot

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.Calendar

internal class OpenRecordedAtPicker(
    private val context: Context,
    private val isSaving: MutableState<Boolean>,
    private val recordedAt: MutableState<Calendar>,
) : () -> Unit {
    override fun invoke() {
        // Taps are ignored while isSaving is true.
        if (!isSaving.value) {
            showDateTimePicker(
                context,
                recordedAt.value,
            ) { recordedAt.value = it }
        }
    }
}
