package com.zenladex.ddot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

import com.zenladex.ddot.api.models.WellnessRecord

/**
 * Builds the mood log list. Items appear in a fixed order: header, error, latest state, averages,
 * records or empty state, then the log button.
 */
private class MoodLogsListContent(
    private val latestData: MoodDashboardState?,
    private val latest: WellnessRecord?,
    private val stats: MoodDetailStats,
    private val recordsState: MutableState<List<WellnessRecord>>,
    private val errorMessageState: MutableState<String?>,
    private val prefillRecordState: MutableState<WellnessRecord?>,
    private val showCreateSheetState: MutableState<Boolean>
) {
    operator fun invoke(scope: LazyListScope) {
        val recordsState = recordsState
        val errorMessageState = errorMessageState
        val prefillRecordState = prefillRecordState
        val showCreateSheetState = showCreateSheetState
        val stats = stats
        val latestData = latestData
        val latest = latest
        scope.item("header") {
            // Refresh empties the records, so the empty-state item shows until records are set
            // again.
            MoodHeader(
                average7Day = stats.average7Day,
                baseline = stats.baseline,
                loading = latestData?.loading ?: false,
                onRefresh = {
                    recordsState.value = emptyList()
                }
            )
        }
        // The error row is added only when a message is present at the time the list is built.
        if (errorMessageState.value != null) {
            scope.item("error") {
                val errorMessage by errorMessageState
                Text(
                text = (errorMessage)!!,
                style = MaterialTheme.typography.bodySmall,
                color = HomeTextSecondary,
                modifier = androidx.compose.ui.Modifier.fillMaxWidth()
            )
}
        }
        // The latest card and the averages row need both the dashboard and a latest record.
        if (latestData != null && latest != null) {
            scope.item("latest") {
                MoodLatestStateCard(
                record = latest,
                dashboard = latestData
            )
}
            scope.item("averages") {
                MoodAveragesRow(stats = stats)
}
        }
        if (recordsState.value.isEmpty()) {
            scope.item("empty", content = MoodLogsEmptyItem)
        } else {
            scope.item("all_title", content = MoodLogsAllTitleItem)
            // Reading the list once keeps the count, keys, content types and item content on the
            // same records.
            val items = recordsState.value
            // Record keys must differ from each other and from the fixed keys here, because
            // Compose rejects duplicate keys in one list.
            scope.items(
                count = items.size,
                key = MoodRecordKeyFn(MoodRecordKeySelector, items),
                contentType = MoodRecordTypeFn(MoodRecordTypeSelector, items),
                itemContent = MoodRecordItemContent(
                items = items,
                prefillRecordState = prefillRecordState
            )
            )
        }
        scope.item("log_new") {
            Button(
                onClick = { showCreateSheetState.value = true },
                modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                contentColor = SoftLavenderElevated,
                containerColor = HomePill
            ),
                border = androidx.compose.foundation.BorderStroke(
                width = HomeDimens.Hairline,
                color = HomeShadowTint
            )
            ) {
                // The text beside it labels the button, so the icon has no description. An
                // unspecified tint keeps the drawable's own colors.
                Icon(
                painter = painterResource(id = R.drawable.icon_touch),
                contentDescription = null,
                tint = Color.Unspecified
            )
                Text(text = "Log new")
            }
        }
    }
}
