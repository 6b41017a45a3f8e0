/*
 * Builds the rows of a lazy mood-log list from fixed dashboard values and shared Compose states.
 * The invoke operator takes a LazyListScope and adds rows in this order: a header, an optional
 * error line, the latest check-in and averages cards, then either an empty state or a titled
 * record list, and finally a button that opens the create sheet. Which rows appear is decided from
 * the state values at the moment invoke runs.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenladex.ddot.api.models.WellnessRecord

private class MoodLogsListContent(
    private val latestData: MoodDashboardState?,
    private val latest: WellnessRecord?,
    private val stats: MoodDetailStats,
    private val recordsState: MutableState<List<WellnessRecord>>,
    private val errorMessageState: MutableState<String?>,
    private val prefillRecordState: MutableState<WellnessRecord?>,
    private val showCreateSheetState: MutableState<Boolean>
) {
    /**
     * Each row gets a fixed string key so Compose can keep that row's state when the list is
     * rebuilt. Record rows take their keys from the records themselves.
     */
    operator fun invoke(scope: LazyListScope) {
        scope.item("header") {
            with(MoodPageHeaderItem(stats, latestData, recordsState)) { Content() }
        }
        // This check runs outside the item, so the error row exists only if a message was set when
        // the list was built. Inside the row, orEmpty covers a message that is cleared later.
        if (errorMessageState.value != null) {
            scope.item("error") {
                val errorMessage by errorMessageState
                Text(
                text = errorMessage.orEmpty(),
                style = MaterialTheme.typography.bodySmall,
                color = HomeTextSecondary,
                modifier = Modifier.fillMaxWidth()
            )
}
        }
        // Both cards need the latest record and its dashboard state, so neither card appears if
        // either value is null.
        if (latestData != null && latest != null) {
            scope.item("latest") {
                MoodLatestCheckInCard(
                record = latest,
                state = latestData
            )
}
            scope.item("averages") {
                MoodAveragesCard(stats = stats)
}
        }
        if (recordsState.value.isEmpty()) {
            scope.item("empty", content = MoodLogsEmptyItem)
        } else {
            scope.item("all_title", content = MoodLogsAllTitleItem)
            // One snapshot feeds the count, keys, content types and item content, so every index
            // points into the same list.
            val items = recordsState.value
            scope.items(
                count = items.size,
                key = ItemsKeyLookup(WellnessRecordIdSelector, items),
                contentType = ItemsContentTypeLookup(SymptomsLogsDefaultKey, items),
                itemContent = { index ->
                with(MoodLogItemContent(items, prefillRecordState)) { Content(index) }
            }
            )
        }
        // This row is always last, whether or not any records exist.
        scope.item("log_new") {
            Button(
                onClick = { showCreateSheetState.value = true },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                contentColor = SoftLavenderElevated,
                containerColor = HomePill
            ),
                border = androidx.compose.foundation.BorderStroke(
                width = HomeDimens.Hairline,
                color = HomeShadowTint
            )
            ) {
                // Unspecified tint draws the drawable in its own colours. The text label beside it
                // makes a content description unnecessary.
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

/**
 * Kept as a top-level value so the same lambda instance is passed on every build.
 */
internal val MoodLogsEmptyItem: @Composable LazyItemScope.() -> Unit = { MoodEmptyState() }

internal val MoodLogsAllTitleItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        stringResource(R.string.wellness_logs_all),
        Modifier.padding(horizontal = 18.dp),
        color = WellnessLogInk,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** Lavender text on the new-log pill. */
internal val SoftLavenderElevated = Color(0xFF6F5BB5)

/** Muted text, the new-log pill's fill and its hairline border. */
internal val HomeTextSecondary = Color(0xFF737A8A)
internal val HomePill = Color(0xFFF1EEFA)
/**
 * Black at 6% opacity, used for the button's hairline border.
 */
internal val HomeShadowTint = Color.Black.copy(alpha = 0.060f)

internal object HomeDimens {
    // Measured in density-independent units, so it covers more than one physical pixel on dense
    // screens.
    val Hairline = 1.dp
}
