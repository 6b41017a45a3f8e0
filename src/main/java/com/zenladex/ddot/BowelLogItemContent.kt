/*
 * Renders one lazy-list row by taking the record at the given index and showing it in an entry
 * card wired to the shared editing state.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zenladex.ddot.api.models.WellnessRecord

@Suppress("ktlint:standard:function-naming")
internal class BowelLogItemContent(
    val items: List<WellnessRecord>,
    val editingRecordState: MutableState<WellnessRecord?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val record = items[index]
        // Remembered per record, so recomposition reuses the same action until that row's record
        // changes.
        val onEdit = remember(record) { EditRecordAction(record, editingRecordState) }
        BowelLogEntryCard(record = record, onEdit = onEdit)
    }
}
