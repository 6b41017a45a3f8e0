/*
 * Builds the recovery logs list from shared state. It adds a header, an error line only while an
 * error message is set, and latest-snapshot and averages items only when dashboard data exists.
 * Then it adds either an empty-state slot or a titled run of record rows, and always ends with a
 * new-entry button.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.WellnessRecord

internal class RecoveryLogsListContent(
    private val latestData: RecoveryDayDashboardState?,
    private val stats: RecoveryDetailStats,
    private val recordsState: MutableState<List<WellnessRecord>>,
    private val errorMessageState: MutableState<String?>,
    private val editingRecordState: MutableState<WellnessRecord?>,
    private val showCreateSheetState: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        lazyListScope.item(key = "header") { RecoveryPageHeaderItem(stats, latestData, recordsState) }
        if (errorMessageState.value != null) {
            lazyListScope.item(key = "error") { RecoveryErrorTextItem(errorMessageState) }
        }
        if (latestData != null) {
            lazyListScope.item(key = "latest") { RecoveryLatestSnapshotItem(latestData) }
            lazyListScope.item(key = "averages") { RecoveryAveragesItem(stats) }
        }
        if (recordsState.value.isEmpty()) {
            lazyListScope.item(key = "empty", content = RecoveryLogsScreenSlots.emptyStateItem)
        } else {
            lazyListScope.item(key = "all_title", content = RecoveryLogsScreenSlots.allLogsTitleItem)
            // Reads the list once, so the count, the keys and the rows below all index the same
            // list.
            val records = recordsState.value
            // LazyList keys must be unique, so each record must map to a distinct key.
            lazyListScope.items(
                count = records.size,
                key = { index -> WellnessRecordIdSelector(records[index]) },
                contentType = { null },
                itemContent = { index -> RecoveryLogEntryItem(index, records, editingRecordState) },
            )
        }
        // Added outside the branches, so the button stays last whether or not there are records.
        lazyListScope.item(key = "log_new") { RecoveryLogNewButtonItem(showCreateSheetState) }
    }
}
