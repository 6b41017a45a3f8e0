/*
 * Removes the given diet row only while more than one remains, so the last row stays.
 */
package com.zenladex.ddot

import androidx.compose.runtime.snapshots.SnapshotStateList

private class RemoveDietItem(
    private val items: SnapshotStateList<DietItemUi>,
    private val item: DietItemUi
) : () -> Unit {
    override fun invoke() {
        if (items.size > 1) items.remove(item)
    }
}
