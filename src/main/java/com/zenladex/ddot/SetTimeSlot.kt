/*
 * Returns a callback that writes a picked time into the slot at the captured index.
 */
package com.zenladex.ddot

import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun SetTimeSlot(timeSlots: SnapshotStateList<String>, index: Int): (String) -> Unit = { picked -> timeSlots[index] = picked }
