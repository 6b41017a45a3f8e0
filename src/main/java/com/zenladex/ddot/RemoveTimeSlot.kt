/*
 * Returns a handler that deletes the slot at an index fixed when the handler is built.
 */
package com.zenladex.ddot

import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun RemoveTimeSlot(timeSlots: SnapshotStateList<String>, index: Int): () -> Unit
{
    return {
        timeSlots.removeAt(index)
    }
}
