/*
 * Opens a date-time picker unless a save is in progress and stores the chosen Calendar as the
 * sleep time.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.Calendar

internal class SleepTimeFieldAction(
    private val context: Context,
    private val isSavingDelegate: MutableState<Boolean>,
    private val sleepTimeDelegate: MutableState<Calendar>,
) : () -> Unit {
    override fun invoke() {
        if (!isSavingDelegate.value) {
            // Unlike the wake-time picker, this call passes no starting value.
            showDateTimePicker(context, { result -> sleepTimeDelegate.value = result })
        }
    }
}
