package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.BpRecord

/**
 * Builds the list in a fixed order: header, optional error, latest-only sections, records or empty
 * state, then the update item.
 */
private class BloodPressureLogsLazyContent(
    private val latest: BpRecord?,
    private val stats: BpDetailStats,
    private val recordsDelegate: MutableState<List<BpRecord>>,
    private val errorMessageDelegate: MutableState<String?>,
    private val prefillRecordDelegate: MutableState<BpRecord?>,
    private val showCreateSheetDelegate: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // These string keys must stay distinct from each other and from recordKey's keys, since
        // Compose rejects duplicate keys in one list.
        lazyColumn.item(key = "header") {
            HeaderItem(stats, latest, recordsDelegate)
        }
        if (errorMessageDelegate.value != null) {
            lazyColumn.item(key = "error") {
                ErrorItem(errorMessageDelegate)
            }
        }
        if (latest != null) {
            lazyColumn.item(key = "latest") {
                LatestItem(latest)
            }
            lazyColumn.item(key = "trend") {
                TrendItem(recordsDelegate)
            }
            lazyColumn.item(key = "averages") {
                AveragesItem(stats)
            }
        }
        if (recordsDelegate.value.isEmpty()) {
            lazyColumn.item(key = "empty") {
                EmptyItem()
            }
        } else {
            lazyColumn.item(key = "all_title") {
                AllTitleItem()
            }
            // Read once so the count, keys and content all use the same list.
            val items = recordsDelegate.value
            lazyColumn.items(
                count = items.size,
                key = recordKey(items),
                itemContent = recordItem(items, prefillRecordDelegate),
            )
        }
        lazyColumn.item(key = "update") {
            UpdateItem(showCreateSheetDelegate)
        }
    }
}
