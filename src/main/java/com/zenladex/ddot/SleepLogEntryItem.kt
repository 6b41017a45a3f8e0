/*
 * A lazy-list item that picks the record at index and shows it in a card whose action targets that
 * record.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenladex.ddot.api.models.WellnessRecord

@Composable
private fun LazyItemScope.SleepLogEntryItem(
    index: Int,
    items: List<WellnessRecord>,
    editingRecord: MutableState<WellnessRecord?>,
) {
    val record = items[index]
    // Keying remember on record keeps one action while the record is unchanged and builds a new
    // one when it changes.
    SleepLogEntryCard(record, remember(record) { EditRecordAction(record, editingRecord) })
}
