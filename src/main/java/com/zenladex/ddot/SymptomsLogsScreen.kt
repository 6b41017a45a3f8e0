package com.zenladex.ddot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryAlert
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Healing
import androidx.compose.material.icons.filled.Psychology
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

internal val SymptomsPageInk = WellnessLogInk
private val SymptomsPageAccent = Color(0xFFE68438)

@Composable
fun SymptomsLogsScreen(navController: NavHostController, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val repository = remember(context) { HealthRepository.get(context) }
    WellnessLogsScreenFrame(
        navController = navController,
        title = stringResource(R.string.wellness_symptoms_title),
        modifier = modifier,
        load = { repository.listSymptomsWellness(100) },
        listContent = { records, errorMessage, prefillRecord, showCreateSheet ->
            val stats = remember(records.value) { SymptomsDetailStats.from(records.value) }
            val latest = records.value.firstOrNull()
            val latestData = remember(latest, stats.last24Hours) { latest?.toSymptomsDashboardState(stats.last24Hours) }
            SymptomsLogsListContent(latestData, latest, stats, records, errorMessage, prefillRecord, showCreateSheet)
        },
        sheet = { record, onDismiss, onSaved ->
            EnterSymptomsWellnessSheet(onDismiss, onSaved, true, Modifier, prefillRecord = record)
        },
    )
}

@Composable
internal fun SymptomsPageHeader(recordCount: Int, last24Hours: Int, statusTitle: String?) {
    WellnessLogPageHeader(
        title = stringResource(R.string.wellness_symptoms_title),
        subtitle = localizeWellnessLogCountSubtitle(last24Hours, recordCount, R.string.wellness_symptoms_empty),
        statusTitle = statusTitle?.takeIf { recordCount > 0 },
        imageRes = R.drawable.symptoms_model,
    )
}

@Composable
private fun RowScope.SymptomsMetrics(data: SymptomsDashboardState) {
    WellnessLogMetric(stringResource(R.string.wellness_symptoms_pie_headache), localizeYesNo(data.headache), SymptomsPageAccent, Modifier.weight(1f))
    WellnessLogMetric(stringResource(R.string.wellness_symptoms_pie_fatigue), localizeYesNo(data.fatigue), SymptomsPageAccent, Modifier.weight(1f))
    WellnessLogMetric(stringResource(R.string.wellness_symptoms_pie_peak), "${data.peakSeverity}/10", WellnessLogPrimary, Modifier.weight(1f))
    WellnessLogMetric(stringResource(R.string.wellness_symptoms_pie_comfort), localizeSymptomsComfort(data.peakSeverity), WellnessLogPrimary, Modifier.weight(1f))
}

@Composable
internal fun SymptomsLatestCheckInCard(record: WellnessRecord, data: SymptomsDashboardState?) {
    val state = data ?: remember(record) { record.toSymptomsDashboardState() }
    WellnessLogSection(stringResource(R.string.wellness_section_latest_checkin)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SymptomsMetrics(state)
        }
    }
}

@Composable
internal fun SymptomsOverviewCard(stats: SymptomsDetailStats) {
    WellnessLogSection(stringResource(R.string.wellness_section_overview)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            WellnessLogStatTile(Icons.Default.Psychology, SymptomsPageAccent, stats.headacheRateText, stringResource(R.string.wellness_symptoms_headache_rate), Modifier.weight(1f))
            WellnessLogStatTile(Icons.Default.BatteryAlert, SymptomsPageAccent, stats.fatigueRateText, stringResource(R.string.wellness_symptoms_fatigue_rate), Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            WellnessLogStatTile(Icons.Default.Healing, WellnessLogPrimary, stats.avgPeakText, stringResource(R.string.wellness_symptoms_avg_peak), Modifier.weight(1f))
            WellnessLogStatTile(Icons.Default.CalendarMonth, WellnessLogPrimary, stats.last7Days.toString(), stringResource(R.string.wellness_last_7_days), Modifier.weight(1f))
        }
    }
}

@Composable
internal fun SymptomsLogEntryCard(record: WellnessRecord, onEdit: () -> Unit) {
    val state = remember(record) { record.toSymptomsDashboardState() }
    WellnessLogEntryFrame(record, state.statusTitle, stringResource(R.string.wellness_action_log_symptoms), onEdit) {
        SymptomsMetrics(state)
    }
}

@Composable
internal fun SymptomsLogNewButton(onClick: () -> Unit) {
    WellnessLogNewButton(stringResource(R.string.wellness_action_log_symptoms), onClick)
}

@Composable
internal fun SymptomsEmptyState() {
    WellnessLogEmptyState(
        Icons.Default.Healing,
        stringResource(R.string.wellness_symptoms_empty_title),
        stringResource(R.string.wellness_symptoms_empty_body),
    )
}
