/*
 * Fills a lazy list with the symptoms log screen in a fixed order: header, an optional error,
 * latest and overview, then either an empty placeholder or a title with one row per record, and
 * finally a new-log item. Which sections appear depends on the constructor values and on the state
 * values read when it is invoked.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.WellnessRecord

internal class SymptomsLogsListContent(
    private val latestData: SymptomsDashboardState?,
    private val latest: WellnessRecord?,
    private val stats: SymptomsDetailStats,
    private val recordsState: MutableState<List<WellnessRecord>>,
    private val errorMessageState: MutableState<String?>,
    private val prefillRecordState: MutableState<WellnessRecord?>,
    private val showCreateSheetState: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.item(key = "header") { SymptomsPageHeaderItem(stats, latestData, recordsState) }
        if (errorMessageState.value != null) {
            scope.item(key = "error") { SymptomsErrorItem(errorMessageState) }
        }
        // Latest and overview need both the dashboard data and a latest record, so if either is
        // null both items are skipped.
        if (latestData != null && latest != null) {
            scope.item(key = "latest") { SymptomsLatestItem(latest, latestData) }
            scope.item(key = "overview") { SymptomsOverviewItem(stats) }
        }
        if (recordsState.value.isEmpty()) {
            scope.item(key = "empty", content = SymptomsLogsScreenSlots.emptyStateItem)
        } else {
            scope.item(key = "all_title", content = SymptomsLogsScreenSlots.allLogsTitleItem)
            // The list is read once so the count, the key and content-type lookups, and every row
            // all use the same list.
            val records = recordsState.value
            scope.items(
                count = records.size,
                key = SymptomsLogsKeyLookup(WellnessRecordIdKey, records),
                contentType = SymptomsLogsContentTypeLookup(SymptomsLogsDefaultKey, records),
                itemContent = { index -> SymptomsLogEntryItem(index, records, prefillRecordState) }
            )
        }
        scope.item(key = "log_new") { SymptomsNewLogItem(showCreateSheetState) }
    }

}
