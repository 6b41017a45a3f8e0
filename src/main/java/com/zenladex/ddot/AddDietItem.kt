/*
 * Appends a new default DietItemUi row to the observed list when invoked.
 */
package com.zenladex.ddot

import androidx.compose.runtime.snapshots.SnapshotStateList

private class AddDietItem(
    private val items: SnapshotStateList<DietItemUi>
) : () -> Unit {
    override fun invoke() {
        items.add(DietItemUi())
    }
}
