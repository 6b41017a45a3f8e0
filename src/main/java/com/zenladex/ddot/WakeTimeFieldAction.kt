/*
 * Opens a date-time picker that starts at the current wake time, unless a save is in progress, and
 * writes the chosen Calendar back as the wake time.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.Calendar

private class WakeTimeFieldAction(
    private val context: Context,
    private val isSavingDelegate: MutableState<Boolean>,
    private val wakeTimeDelegate: MutableState<Calendar>,
) : () -> Unit {
    override fun invoke() {
        if (!isSavingDelegate.value) {
            val current = wakeTimeDelegate.value
            showDateTimePicker(context, current, { result -> wakeTimeDelegate.value = result })
        }
    }
}
