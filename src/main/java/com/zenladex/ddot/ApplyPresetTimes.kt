/*
 * Returns a handler that clears the slots and then refills them with the preset's times, so
 * earlier entries are dropped.
 */
package com.zenladex.ddot

import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun ApplyPresetTimes(timeSlots: SnapshotStateList<String>, preset: MedicationTimePreset): () -> Unit
{
    return {
        timeSlots.clear()
        timeSlots.addAll(preset.times)
    }
}
