package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.BmiRecord
import java.util.Calendar
import java.util.Date
import java.util.Locale

private val BmiPageInk = Color(0xFF1A1C24)
private val BmiPageMuted = Color(0xFF737A8A)
private val BmiPagePrimary = Color(0xFF0A6BA3)

/**
 * Loads a year of BMI entries, newest first, under the page header, the latest reading, the scale
 * and the averages. One sheet serves a new entry and one prefilled from a tapped entry; a save
 * reloads the list.
 */
@Composable
fun BmiLogsScreen(
    navController: NavHostController,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val repository = remember(context) { HealthRepository.get(context) }
    val genderLabel = remember { mutableStateOf<String?>(null) }
    val ageYears = remember { mutableIntStateOf(0) }
    val profile = rememberProfileHeadline()

    LaunchedEffect(profile) {
        genderLabel.value = profile.gender
        ageYears.intValue = profile.ageYears ?: 0
    }
    WellnessLogsScreenFrame(
        navController = navController,
        title = stringResource(R.string.wellness_bmi_title),
        modifier = modifier,
        load = {
            val to = Date()
            val from = Calendar.getInstance().apply {
                time = to
                add(Calendar.YEAR, -1)
            }.time
            repository.getBmiRecords(from, to, 100).sortedWith(BmiRecordedAtDescendingComparator())
        },
        listContent = { records, errorMessage, prefillRecord, showCreateSheet ->
            val stats = remember(records.value) { BmiDetailStats.from(records.value) }
            BmiLogsScreenLazyContent(records.value.firstOrNull(), genderLabel, ageYears, records, errorMessage, stats, prefillRecord, showCreateSheet)
        },
        sheet = { record, onDismiss, onSaved ->
            EnterBmiSheet(onDismiss, onSaved, embeddedInModal = true, modifier = Modifier.fillMaxWidth(), prefillRecord = record)
        },
        primary = BmiPagePrimary,
    )
}

internal object ComposableSingletonsBmiLogsScreenKt {
    /** The placeholder in place of the list when there are no entries. */
    internal val lambda_1: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "No BMI logs yet. Log your weight and height to see your BMI.",
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
            color = BmiPageMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }

    internal val lambda_2: @Composable LazyItemScope.() -> Unit = { AllLogsTitle(BmiPageInk) }
}

/** Title, the profile's gender and age, and the count of entries. */
@Composable
internal fun BmiPageHeader(genderLabel: String?, ageYears: Int, totalCount: Int, latest: BmiRecord?) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(stringResource(R.string.wellness_bmi_title), color = BmiPageInk, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        val profileText = listOfNotNull(
            genderLabel?.takeIf { it.isNotBlank() },
            ageYears.takeIf { it > 0 }?.let { "$it years old" },
        ).joinToString(", ")
        if (profileText.isNotEmpty()) {
            Text(profileText, color = BmiPageMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
        Text(
            text = when (totalCount) {
                0 -> "No BMI logs yet"
                1 -> "1 log recorded"
                else -> "$totalCount logs recorded"
            },
            color = BmiPageMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        latest?.let { record -> bmiScaleBandFor(record.bmi)?.let { LogStatusChip(localizeBmiCategory(it.title), it.color) } }
    }
}

/** The newest entry's BMI, weight and height, or a prompt when there is none. */
@Composable
internal fun BmiLatestReadingCard(latest: BmiRecord?) {
    LogPageCard(title = "Latest reading") {
        if (latest == null) {
            Text("No reading yet", color = BmiPageMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            return@LogPageCard
        }
        Text(
            text = AppDateTime.formatApiUtc(latest.recordedAt, pattern = "d MMM yyyy", fallback = "—", locale = Locale.US),
            color = BmiPageMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BmiValueTile(stringResource(R.string.wellness_bmi_title), formatBmiNumber(latest.bmi), "", Modifier.weight(1f))
            BmiValueTile(stringResource(R.string.wellness_bmi_weight), formatBmiNumber(latest.weightKg), stringResource(R.string.wellness_unit_kg), Modifier.weight(1f))
            BmiValueTile(stringResource(R.string.wellness_bmi_height), formatBmiNumber(latest.heightCm), stringResource(R.string.wellness_unit_cm), Modifier.weight(1f))
        }
    }
}

/** The four classes with their ranges; the one holding the latest BMI is marked. */
@Composable
internal fun BmiScaleCard(bmi: Double?) {
    LogPageCard(title = stringResource(R.string.wellness_bmi_ranges_title)) {
        val current = bmi?.let(::bmiScaleBandFor)
        BmiScaleBands.forEach { band ->
            val selected = band == current
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (selected) band.color.copy(alpha = 0.12f) else Color.Transparent, RoundedCornerShape(10.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(10.dp).background(band.color, CircleShape))
                Text(
                    localizeBmiCategory(band.title),
                    modifier = Modifier.weight(1f),
                    color = BmiPageInk,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                )
                Text(band.rangeText, color = BmiPageMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/** Averages over the loaded entries and the count of the last 30 days. */
@Composable
internal fun BmiAveragesCard(stats: BmiDetailStats) {
    LogPageCard(title = "Averages") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BmiValueTile(stringResource(R.string.wellness_bmi_title), stats.avgBmiText, "", Modifier.weight(1f))
            BmiValueTile(stringResource(R.string.wellness_bmi_weight), stats.avgWeightKg?.let(::formatBmiNumber) ?: "—", stringResource(R.string.wellness_unit_kg), Modifier.weight(1f))
            BmiValueTile(stringResource(R.string.wellness_bmi_height), stats.avgHeightCm?.let(::formatBmiNumber) ?: "—", stringResource(R.string.wellness_unit_cm), Modifier.weight(1f))
        }
        Text("${stats.last30DaysText} logs in the last 30 days", color = BmiPageMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

/** One logged entry; a tap opens the sheet prefilled with it. */
@Composable
internal fun BmiLogEntryCard(record: BmiRecord, onUpdate: () -> Unit) {
    LogEntryCard(
        title = stringResource(R.string.wellness_bmi_value_label, formatBmiNumber(record.bmi)),
        detail = "${formatBmiNumber(record.weightKg)} ${stringResource(R.string.wellness_unit_kg)} · " +
            "${formatBmiNumber(record.heightCm)} ${stringResource(R.string.wellness_unit_cm)} · " +
            AppDateTime.formatApiUtc(record.recordedAt, pattern = "d MMM yyyy", fallback = "—", locale = Locale.US),
        onClick = onUpdate,
    ) { bmiScaleBandFor(record.bmi)?.let { LogStatusChip(localizeBmiCategory(it.title), it.color) } }
}

@Composable
internal fun BmiUpdateButton(onClick: () -> Unit) {
    LogNewEntryButton(title = stringResource(R.string.wellness_action_update_bmi), color = BmiPagePrimary, onClick = onClick)
}

@Composable
private fun BmiValueTile(title: String, value: String, unit: String, modifier: Modifier = Modifier) =
    LogValueTile(title, value, unit, BmiPagePrimary, modifier, valueSize = 20.sp)

/** One decimal with a '.', e.g. 22.857 becomes "22.9". */
private fun formatBmiNumber(value: Double): String = String.format(Locale.US, "%.1f", value)
