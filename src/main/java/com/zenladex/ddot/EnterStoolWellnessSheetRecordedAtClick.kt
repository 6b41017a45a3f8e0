/*
 * Handles taps on the recorded-at field as a plain function value. When invoked, it opens a
 * date-time picker and stores the picked Calendar into recordedAt.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.Calendar

/**
 * Implementing () -> Unit lets an instance be passed directly wherever a click lambda is expected.
 */
internal class EnterStoolWellnessSheetRecordedAtClick(
    private val context: Context,
    private val isSaving: MutableState<Boolean>,
    private val recordedAt: MutableState<Calendar>,
) : () -> Unit {
    override fun invoke() {
        // Taps while saving are ignored. Otherwise the picker's result replaces recordedAt.
        if (!isSaving.value) {
            showDateTimePicker(
                context = context,
                onDateTimeSelected = { recordedAt.value = it },
            )
        }
    }
}
