/*
 * Returns a click handler that appends a fixed 12:00 entry to the time slots.
 */
package com.zenladex.ddot

import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun AddDefaultTimeSlot(timeSlots: SnapshotStateList<String>): () -> Unit
{
    return { timeSlots.add("12:00") }
}
