/*
 * Opens a date-time picker when tapped, unless a save is in progress, and stores the chosen
 * Calendar as the injection time.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.Calendar

internal class InsulinSheetDateTimeClick(
    private val context: Context,
    private val isSaving: MutableState<Boolean>,
    private val injectedAt: MutableState<Calendar>,
) : Function0<Unit> {
    override fun invoke() {
        if (!isSaving.value) {
            showDateTimePicker(context) { injectedAt.value = it }
        }
    }
}
