/*
 * Lazy-list item that shows one recovery log record and, when its edit action fires, stores that
 * record in the shared editing state.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenladex.ddot.api.models.WellnessRecord

@Composable
internal fun LazyItemScope.RecoveryLogEntryItem(
    index: Int,
    items: List<WellnessRecord>,
    editingRecord: MutableState<WellnessRecord?>,
) {
    val record = items[index]
    // The edit handler is remembered per record, so it is rebuilt only when the record at this
    // index changes.
    RecoveryLogEntryCard(
        record = record,
        onEdit = remember(record) { { editingRecord.value = record } },
    )
}
