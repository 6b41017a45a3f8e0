package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.Calendar

// Opens the date/time picker for the recorded time unless a save is in progress.
private fun RecordedAtClick(
    context: Context,
    isSaving: MutableState<Boolean>,
    recordedAt: MutableState<Calendar>,
): () -> Unit {
    return {
        // Read on each click rather than when the lambda is built, so a later save still blocks
        // the picker.
        if (!isSaving.value) {
            showDateTimePicker(context, recordedAt.value) { recordedAt.value = it }
        }
    }
}
