/*
 * Renders one insulin log entry card per list index and wires its edit action to the shared
 * editing state.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenladex.ddot.api.models.InsulinLog

private class InsulinLogItem(
    private val items: List<InsulinLog>,
    private val editingRecord: MutableState<InsulinLog?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val record = items[index]

        // Remembering keyed on record keeps one edit lambda until the record changes.
        InsulinLogEntryCard(
            log = record,
            onEdit = remember(record) { { editingRecord.value = record } },
        )
    }
}
