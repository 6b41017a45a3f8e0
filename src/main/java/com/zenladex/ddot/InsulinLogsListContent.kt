/*
 * Builds the rows of the insulin log list from shared Compose state. Rows appear in a fixed order:
 * header, an optional error banner, the latest and overview cards when the dashboard reports a
 * recent log, then either an empty message or one row per record, and a new-log button last. The
 * rows also write back to that shared state: tapping a record stores it as the record under edit,
 * and the button sets the create-sheet flag to true.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.InsulinLog

private class InsulinLogsListContent(
    private val dashboard: InsulinDashboardState,
    private val records: MutableState<List<InsulinLog>>,
    private val errorMessage: MutableState<String?>,
    private val editingRecord: MutableState<InsulinLog?>,
    private val showCreateSheet: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        with(scope) {
            item(key = "header") {
                InsulinLogsHeader(
                    dashboard = dashboard,
                    records = records.value,
                )
            }

            // The banner row exists only while a message is set; a null message removes the row
            // entirely instead of showing an empty banner.
            if (errorMessage.value != null) {
                item(key = "error") { ErrorBanner(validationError = errorMessage.value) }
            }

            // Both snapshot cards depend on the same flag, so they always appear or vanish
            // together.
            if (dashboard.hasRecentLog) {
                item(key = "latest") { LatestLogCard(dashboard = dashboard) }
                item(key = "overview") { OverviewCard(dashboard = dashboard) }
            }

            // An empty list shows only the empty message, with no title row above it.
            if (records.value.isEmpty()) {
                item(key = "empty") { EmptyLogsMessage() }
            } else {
                item(key = "all_title") { AllLogsTitle() }
                // Each row is keyed by its record id, so ids must be unique within the list,
                // because Compose rejects duplicate keys in a lazy list.
                items(
                    items = records.value,
                    key = { record -> record.id },
                ) { record ->
                    LogRow(
                        record = record,
                        editingRecord = editingRecord,
                    )
                }
            }

            // This row is added in every case, so a new log can still be started when the list is
            // empty or an error is shown.
            item(key = "log_new") {
                NewLogButton(
                    showCreateSheet = showCreateSheet,
                )
            }
        }
    }
}

@Composable
private fun InsulinLogsHeader(dashboard: InsulinDashboardState, records: List<InsulinLog>) {
    InsulinPageHeader(
        recordCount = records.size,
        last24Hours = dashboard.logCount24h,
        statusTitle = dashboard.statusBadgeTitle,
    )
}

@Composable
private fun LatestLogCard(dashboard: InsulinDashboardState) = InsulinLatestSnapshotCard(dashboard)

@Composable
private fun OverviewCard(dashboard: InsulinDashboardState) = InsulinOverviewCard(dashboard)

@Composable
private fun EmptyLogsMessage() = InsulinEmptyState()

@Composable
private fun LogRow(record: InsulinLog, editingRecord: MutableState<InsulinLog?>) {
    InsulinLogEntryCard(log = record, onEdit = { editingRecord.value = record })
}

@Composable
private fun NewLogButton(showCreateSheet: MutableState<Boolean>) {
    InsulinLogNewButton(onClick = { showCreateSheet.value = true })
}
