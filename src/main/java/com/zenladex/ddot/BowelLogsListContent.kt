/*
 * Builds the lazy column for the bowel log screen. It adds a summary, an error banner when a
 * message exists, overview stats and a pattern card. It then adds either an empty-state item or
 * one row per record, and ends with a button that opens the create sheet by setting shared state.
 * The fixed items use string keys so Compose can keep track of them across updates.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.zenladex.ddot.api.models.WellnessRecord

@Suppress("ktlint:standard:function-naming")
internal class BowelLogsListContent(
    val records: MutableState<List<WellnessRecord>>,
    val errorMessage: MutableState<String?>,
    val stats: BowelLogStats,
    val editingRecord: MutableState<WellnessRecord?>,
    val showCreateSheet: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item(key = "summary") { BowelLogSummary(records) }
        if (errorMessage.value != null) lazyColumn.item(key = "error") { BowelLogError(errorMessage) }
        lazyColumn.item(key = "overview") { BowelOverview(stats) }
        lazyColumn.item(key = "pattern") { BowelPatternCard(records.value) }
        if (records.value.isEmpty()) {
            lazyColumn.item(key = "empty") { BowelLogsEmptyState() }
        } else {
            // Reads the state once, so the item count, keys, content types and rows all come from
            // the same list.
            val list = records.value
            // Rows are keyed by record id.
            lazyColumn.items(
                list.size,
                WellnessRecordIdKey.let { ItemKeyLookup(it, list) },
                ItemContentTypeLookup(SymptomsLogsDefaultKey, list),
                itemContent = { index -> BowelLogItemContent(list, editingRecord)(this, index) },
            )
        }
        lazyColumn.item(key = "log_new") { BowelLogNewButton(onClick = { showCreateSheet.value = true }) }
    }
}
