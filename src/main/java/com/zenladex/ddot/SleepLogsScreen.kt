/*
 * Shows the user's sleep log: a header, the latest night, averages and one card per record, inside
 * the shared WellnessLogsScreenFrame. The frame is given a loader that asks HealthRepository for
 * sleep records with the argument 100. For the list, the frame hands back the loaded records and
 * the editing and error states. For the create/edit sheet, it is given EnterSleepWellnessSheet.
 * SleepDetailStats is derived from the loaded records, and the first record is turned into the
 * latest night's dashboard state. The cards use SleepPageAccent for bed, wake and sleep-related
 * figures and WellnessLogPrimary for the others.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.WellnessRecord

/**
 * Accent colour for bed time, wake time, average sleep and average wake-ups; the other figures use
 * WellnessLogPrimary.
 */
private val SleepPageAccent = Color(0xFF5F5AB8)

/**
 * Wires the sleep loader, the list content and the edit sheet into the shared wellness log frame.
 */
@Composable
fun SleepLogsScreen(navController: NavHostController, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on context, so the repository is fetched again only when the context changes.
    val repository = remember(context) { HealthRepository.get(context) }
    WellnessLogsScreenFrame(
        navController = navController,
        title = stringResource(R.string.wellness_sleep_title),
        modifier = modifier,
        load = { repository.listSleepWellness(100) },
        listContent = { records, errorMessage, editingRecord, showCreateSheet ->
            val stats = remember(records.value) { SleepDetailStats.from(records.value) }
            val latest = records.value.firstOrNull()
            val latestData = remember(latest, stats.last24Hours) { latest?.toSleepDashboardState(stats.last24Hours) }
            LazyColumnContent(latestData, stats, records, errorMessage, editingRecord, showCreateSheet)
        },
        sheet = { record, onDismiss, onSaved ->
            EnterSleepWellnessSheet(onDismiss, onSaved, true, Modifier, editingRecord = record)
        },
    )
}

/**
 * Header with the record counts and the latest status, using the sleep illustration.
 */
@Composable
internal fun SleepPageHeader(recordCount: Int, last24Hours: Int, statusTitle: String?) {
    // takeIf drops the status title when recordCount is 0, so a header with no records shows no
    // status even if one is passed in.
    WellnessLogPageHeader(
        title = stringResource(R.string.wellness_sleep_title),
        subtitle = localizeWellnessLogCountSubtitle(last24Hours, recordCount, R.string.wellness_sleep_empty),
        statusTitle = statusTitle?.takeIf { recordCount > 0 },
        imageRes = R.drawable.sleep_model,
    )
}

/** The newest night: bed and wake times, time asleep, quality and wake-ups. */
@Composable
internal fun SleepLatestNightCard(data: SleepDashboardState?) {
    // Draws nothing when there is no latest state, which happens when the record list is empty.
    data ?: return
    WellnessLogSection(stringResource(R.string.wellness_section_latest_night)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each metric has weight 1f, so the two entries in this row take half the width each.
            WellnessLogMetric(stringResource(R.string.wellness_sleep_bed), data.bedTime, SleepPageAccent, Modifier.weight(1f))
            WellnessLogMetric(stringResource(R.string.wellness_sleep_wake), data.wakeTime, SleepPageAccent, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Three weighted metrics share this row, so each takes a third of the width.
            WellnessLogMetric(stringResource(R.string.wellness_sleep_pie_sleep), data.timeAsleep, WellnessLogPrimary, Modifier.weight(1f))
            WellnessLogMetric(stringResource(R.string.wellness_sleep_pie_quality), data.qualityScore, WellnessLogPrimary, Modifier.weight(1f))
            // The wake-up count is turned into localized text rather than printed as a bare
            // number.
            WellnessLogMetric(
                stringResource(R.string.wellness_sleep_pie_wakeups),
                localizeWakeupsText(data.nightWakeupsCount),
                WellnessLogPrimary,
                Modifier.weight(1f),
            )
        }
    }
}

/**
 * Four stat tiles in two rows of two: average sleep, average quality, average wake-ups and the
 * count for the last 7 days.
 */
@Composable
internal fun SleepAveragesCard(stats: SleepDetailStats) {
    WellnessLogSection(stringResource(R.string.wellness_section_averages)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            WellnessLogStatTile(Icons.Default.Bedtime, SleepPageAccent, stats.avgDurationText, stringResource(R.string.wellness_sleep_avg_sleep), Modifier.weight(1f))
            WellnessLogStatTile(Icons.Default.Star, WellnessLogPrimary, stats.avgQualityText, stringResource(R.string.wellness_sleep_avg_quality), Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            WellnessLogStatTile(Icons.Default.WbSunny, SleepPageAccent, stats.avgWakeupsText, stringResource(R.string.wellness_sleep_avg_wakeups), Modifier.weight(1f))
            // last7Days is shown as its plain number via toString.
            WellnessLogStatTile(Icons.Default.CalendarMonth, WellnessLogPrimary, stats.last7Days.toString(), stringResource(R.string.wellness_last_7_days), Modifier.weight(1f))
        }
    }
}

/**
 * One logged night with its status title and an edit action that calls onEdit.
 */
@Composable
internal fun SleepLogEntryCard(record: WellnessRecord, onEdit: () -> Unit) {
    // Re-derived only when the record changes. This call passes no last-24-hours value, unlike the
    // latest-night state built in SleepLogsScreen.
    val state = remember(record) { record.toSleepDashboardState() }
    // All four metrics share one row with equal weight, so each gets a quarter of the width.
    WellnessLogEntryFrame(record, state.statusTitle, stringResource(R.string.wellness_sleep_sheet_edit), onEdit) {
        WellnessLogMetric(stringResource(R.string.wellness_sleep_bed), state.bedTime, SleepPageAccent, Modifier.weight(1f))
        WellnessLogMetric(stringResource(R.string.wellness_sleep_wake), state.wakeTime, SleepPageAccent, Modifier.weight(1f))
        WellnessLogMetric(stringResource(R.string.wellness_sleep_pie_sleep), state.timeAsleep, WellnessLogPrimary, Modifier.weight(1f))
        WellnessLogMetric(stringResource(R.string.wellness_sleep_pie_quality), state.qualityScore, WellnessLogPrimary, Modifier.weight(1f))
    }
}

/**
 * Button that starts logging a new night through the shared wellness log button.
 */
@Composable
internal fun SleepLogNewButton(onClick: () -> Unit) {
    WellnessLogNewButton(stringResource(R.string.wellness_action_log_sleep), onClick)
}
