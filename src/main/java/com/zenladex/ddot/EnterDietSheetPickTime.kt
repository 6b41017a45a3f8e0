/*
 * Builds a remembered click handler that opens the date-time picker and stores the chosen Calendar
 * in selectedTime, and does nothing while a save is in progress.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.util.Calendar

// 時刻ピッカー起動ラムダ。保存中はピッカーを開かない
@Composable
internal fun pickTimeAction(context: Context, isSaving: MutableState<Boolean>, selectedTime: MutableState<Calendar>) =
    remember(isSaving, selectedTime) {
        {
            if (!isSaving.value) {
                showDateTimePicker(context = context) { selectedTime.value = it }
            }
        }
    }
