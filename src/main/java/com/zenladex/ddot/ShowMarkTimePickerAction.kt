/*
 * Opens the time picker, seeded with the current taken-at calendar, and passes it a handler that
 * writes any calendar it gets back into that same state.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.Calendar

private class ShowMarkTimePickerAction(
    private val context: Context,
    private val takenAtCal: MutableState<Calendar>,
) : () -> Unit {
    override fun invoke() {
        showMarkTimePicker(
            context,
            takenAtCal.value,
            TakenAtTimeChangeHandler(takenAtCal),
        )
    }
}
