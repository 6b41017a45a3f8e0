/*
 * Adds the sleep page's rows to a lazy list when invoked with its scope, in a fixed order: header,
 * an optional error row, the latest-night and averages rows, either an empty notice or a title
 * plus one card per record, and a final "Log sleep" button. The state values are read while the
 * rows are added, so which rows appear follows their values at that moment. Rows write back only
 * by setting shared state: editing a card stores that record in editingRecord, and the button sets
 * showCreateSheet, which ResetCreateSheetAction later clears together with editingRecord.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenladex.ddot.api.models.WellnessRecord

internal class LazyColumnContent(
    private val latestData: SleepDashboardState?,
    private val stats: SleepDetailStats,
    private val records: MutableState<List<WellnessRecord>>,
    private val errorMessage: MutableState<String?>,
    private val editingRecord: MutableState<WellnessRecord?>,
    private val showCreateSheet: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        run {
            // Fixed string keys keep each row's identity stable between rebuilds; the list
            // requires every key, including record ids, to be unique.
            scope.item("header") {
                SleepPageHeaderItem(stats = stats,
                    latestData = latestData,
                    records = records)
            }
            // The error row exists only while a message is set.
            if (errorMessage.value != null) {
                scope.item("error") {
                    SleepErrorMessageItem(errorMessage = errorMessage)
                }
            }
            // Both rows depend on the latest night, so a null hides the averages too, even though
            // stats is always passed.
            if (latestData != null) {
                scope.item("latest") {
                    SleepLatestNightItem(latestData = latestData)
                }
                scope.item("averages") {
                    SleepAveragesItem(stats = stats)
                }
            }
            // Exactly one branch runs: the empty notice or the titled list of cards.
            if (records.value.isEmpty()) {
                scope.item("empty") {
                    Text(text = "No sleep logs yet",
                        modifier = Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp))
                }
            } else {
                scope.item("all_title") {
                    Text(text = "All logs",
                        modifier = Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp))
                }
                // Keying cards by record id lets a card keep its state when records are added,
                // removed or reordered.
                val wellness = records.value
                scope.items(wellness,
                    key = { it.id }) { record ->
                    SleepLogEntryCard(record = record,
                        onEdit = {
                            editingRecord.value = record
                        })
                }
            }
            // The button row is always added last, whether or not any records exist.
            scope.item("log_new") {
                Box(modifier = Modifier.fillMaxWidth()
                    .padding(2.dp), contentAlignment = Alignment.Center, content = {
                    Button(onClick = {
                        showCreateSheet.value = true
                    },
                        modifier = Modifier.fillMaxWidth(0.7f),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary),
                        elevation = null,
                        shape = MaterialTheme.shapes.extraSmall,
                        content = { Text(text = "Log sleep") })
                })
            }
        }
    }
}
