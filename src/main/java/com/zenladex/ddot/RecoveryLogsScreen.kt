/*
 * Shows the recovery wellness logs. WellnessLogsScreenFrame receives a loader, the list content
 * and an edit sheet, and the rest of the file holds the recovery cards that content is built from.
 * The frame's record list feeds RecoveryDetailStats and the latest snapshot, and each is
 * recomputed only when its input changes. The snapshot, averages and entry cards show the same
 * four figures: work hours, sitting hours, water and mental score. Work and sitting use the page's
 * green accent, while water and mental use the shared primary color.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chair
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.SelfImprovement
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.filled.Work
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
 * This is internal so that RecoveryLogsScreenSlots can title the list in the same ink.
 */
internal val RecoveryPageInk = WellnessLogInk
private val RecoveryPageAccent = Color(0xFF1F9E61)

@Composable
fun RecoveryLogsScreen(navController: NavHostController, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The repository is keyed on the context, so it is fetched once per context.
    val repository = remember(context) { HealthRepository.get(context) }
    // The frame owns the records, the error, the record being edited and the sheet visibility, and
    // passes them back into listContent. The stats are rebuilt only when the record list changes.
    // The latest record is simply the list's first element, so with no records latestData is null.
    WellnessLogsScreenFrame(
        navController = navController,
        title = stringResource(R.string.wellness_recovery_title),
        modifier = modifier,
        load = { repository.listRecoveryWellness(100) },
        listContent = { records, errorMessage, editingRecord, showCreateSheet ->
            val stats = remember(records.value) { RecoveryDetailStats.from(records.value) }
            val latest = records.value.firstOrNull()
            val latestData = remember(latest, stats.last24Hours) { latest?.toRecoveryDayDashboardState(stats.last24Hours) }
            RecoveryLogsListContent(latestData, stats, records, errorMessage, editingRecord, showCreateSheet)
        },
        sheet = { record, onDismiss, onSaved ->
            EnterRecoveryWellnessSheet(onDismiss, onSaved, true, Modifier, editingRecord = record)
        },
    )
}

/** [stats] is the count of the last 24 hours; the praise shows once a log exists. */
@Composable
internal fun RecoveryPageHeader(loggedRecordsCount: Int, stats: Int, explicitPraise: String?) {
    // The praise appears only when at least one record is logged and explicitPraise is non-null.
    // Otherwise the status title is absent.
    WellnessLogPageHeader(
        title = stringResource(R.string.wellness_recovery_title),
        subtitle = localizeWellnessLogCountSubtitle(stats, loggedRecordsCount, R.string.wellness_recovery_empty_title),
        statusTitle = explicitPraise?.takeIf { loggedRecordsCount > 0 },
        imageRes = R.drawable.recovery_day_model,
    )
}

/**
 * As a RowScope extension, each metric can take weight(1f), so the four metrics share the row's
 * width equally.
 */
@Composable
private fun RowScope.RecoveryMetrics(work: Int, sitting: Int, water: Double, mental: Int) {
    WellnessLogMetric(stringResource(R.string.wellness_recovery_pie_work), stringResource(R.string.wellness_recovery_hours_value, work), RecoveryPageAccent, Modifier.weight(1f))
    WellnessLogMetric(stringResource(R.string.wellness_recovery_pie_sitting), stringResource(R.string.wellness_recovery_hours_value, sitting), RecoveryPageAccent, Modifier.weight(1f))
    WellnessLogMetric(stringResource(R.string.wellness_recovery_pie_water), stringResource(R.string.wellness_recovery_water_value, water), WellnessLogPrimary, Modifier.weight(1f))
    // The mental score is shown as its value over 10, with the format written here rather than
    // taken from resources.
    WellnessLogMetric(stringResource(R.string.wellness_recovery_pie_mental), "$mental/10", WellnessLogPrimary, Modifier.weight(1f))
}

@Composable
internal fun RecoveryLatestSnapshotCard(data: RecoveryDayDashboardState?) {
    // Nothing is drawn when there is no snapshot, for example when no records are loaded.
    data ?: return
    WellnessLogSection(stringResource(R.string.wellness_section_latest_snapshot)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            RecoveryMetrics(data.workHours, data.sittingHours, data.waterLiters, data.mentalScore)
        }
    }
}

@Composable
internal fun RecoveryAveragesCard(stats: RecoveryDetailStats) {
    // The four averages are laid out as two rows of two equal tiles. The text comes preformatted
    // from RecoveryDetailStats.
    WellnessLogSection(stringResource(R.string.wellness_section_averages)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            WellnessLogStatTile(Icons.Default.Work, RecoveryPageAccent, stats.avgWorkText, stringResource(R.string.wellness_recovery_avg_work), Modifier.weight(1f))
            WellnessLogStatTile(Icons.Default.Chair, RecoveryPageAccent, stats.avgSittingText, stringResource(R.string.wellness_recovery_avg_sitting), Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            WellnessLogStatTile(Icons.Default.WaterDrop, WellnessLogPrimary, stats.avgWaterText, stringResource(R.string.wellness_recovery_avg_water), Modifier.weight(1f))
            WellnessLogStatTile(Icons.Default.Psychology, WellnessLogPrimary, stats.avgMentalText, stringResource(R.string.wellness_recovery_avg_mental), Modifier.weight(1f))
        }
    }
}

@Composable
internal fun RecoveryLogEntryCard(record: WellnessRecord, onEdit: () -> Unit) {
    // The state is remembered per record, so it is recomputed only when that record changes.
    val state = remember(record) { record.toRecoveryDayDashboardState() }
    // The record's praise title heads the entry, and its body reuses the same four metrics as the
    // snapshot card.
    WellnessLogEntryFrame(record, state.praiseTitle, stringResource(R.string.wellness_recovery_sheet_edit), onEdit) {
        RecoveryMetrics(state.workHours, state.sittingHours, state.waterLiters, state.mentalScore)
    }
}

@Composable
internal fun RecoveryLogNewButton(onClick: () -> Unit) {
    // This passes the recovery log label to the shared new-entry button.
    WellnessLogNewButton(stringResource(R.string.wellness_action_log_recovery), onClick)
}

@Composable
internal fun RecoveryEmptyState() {
    // This is the shared empty-state layout with the recovery icon, title and body.
    WellnessLogEmptyState(
        Icons.Default.SelfImprovement,
        stringResource(R.string.wellness_recovery_empty_title),
        stringResource(R.string.wellness_recovery_empty_body),
    )
}
