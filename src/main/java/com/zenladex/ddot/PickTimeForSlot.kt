/*
 * Returns a handler that opens a time picker starting at hhmm, and the picked value overwrites the
 * slot at index.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun PickTimeForSlot(context: Context, hhmm: String, timeSlots: SnapshotStateList<String>, index: Int): () -> Unit
{
    return {
        showMedicationTimePickerForHhMm(context, hhmm, SetTimeSlot(timeSlots, index))
    }
}
