/*
 * Shows the BMI log page: a spinner while loading, then a lazy list built by
 * BmiLogsScreenLazyContent from the loaded records and the screen's state holders, and a modal
 * sheet for entering a BMI. Two effects feed that state: one copies gender and age from the
 * profile headline, the other loads the records whenever refreshKey changes. The sheet stays
 * composed while showCreateSheet is true or prefillRecord is set, and both holders go to the
 * shared dismiss action. The other composables draw the header, the cards and the entries with the
 * page palette and the shared log helpers.
 */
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
import kotlin.coroutines.cancellation.CancellationException
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

private val BmiPageSurface = Color(0xFFF2F5FA)
private val BmiPageInk = Color(0xFF1A1C24)
private val BmiPageMuted = Color(0xFF737A8A)
private val BmiPagePrimary = Color(0xFF0A6BA3)

/**
 * Loads a year of BMI entries, newest first, under the page header, the latest reading, the scale
 * and the averages. One sheet serves a new entry and one prefilled from a tapped entry; a save
 * bumps refreshKey, which reloads the list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BmiLogsScreen(
    navController: NavHostController,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on context, so the repository is fetched again only when the composition's context
    // changes.
    val repository = remember(context) { HealthRepository.get(context) }
    val records = remember { mutableStateOf<List<BmiRecord>>(emptyList()) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val prefillRecord = remember { mutableStateOf<BmiRecord?>(null) }
    val showCreateSheet = remember { mutableStateOf(false) }
    val genderLabel = remember { mutableStateOf<String?>(null) }
    // 0 stands for an unknown age; BmiPageHeader leaves the age out when it is not positive.
    val ageYears = remember { mutableIntStateOf(0) }
    // Key of the loading effect; every new value restarts the load.
    val refreshKey = remember { mutableIntStateOf(0) }
    var isLoading by remember { mutableStateOf(true) }
    val profile = rememberProfileHeadline()

    // Runs again when the profile headline value changes; a null age is stored as 0.
    LaunchedEffect(profile) {
        genderLabel.value = profile.gender
        ageYears.intValue = profile.ageYears ?: 0
    }
    // Runs on first composition and for each new refreshKey, and a new key cancels a load still in
    // flight.
    LaunchedEffect(refreshKey.intValue) {
        isLoading = true
        errorMessage.value = null
        val to = Date()
        // The range runs from the same moment one calendar year back up to now.
        val from = Calendar.getInstance().apply {
            time = to
            add(Calendar.YEAR, -1)
        }.time
        runCatching { repository.getBmiRecords(from, to, 100) }
            .onSuccess { records.value = it.sortedWith(BmiRecordedAtDescendingComparator()) }
            .onFailure {
                // runCatching also catches the CancellationException raised when this effect is
                // cancelled; rethrowing it lets the coroutine stop without showing an error, and
                // isLoading is then left as it was.
                if (it is CancellationException) throw it
                // On any other failure the list is emptied, so entries from an earlier load are
                // not shown beside the error.
                records.value = emptyList()
                errorMessage.value = it.message.orEmpty()
            }
        isLoading = false
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            DetailScreenTopAppBar(
                title = stringResource(R.string.wellness_bmi_title),
                onBack = { navController.popBackStack() },
                titleContentColor = BmiPageInk,
            )
        },
        containerColor = BmiPageSurface,
    ) { innerPadding ->
        if (isLoading) {
            // Every reload swaps the list for the spinner until the effect finishes.
            Box(
                modifier = Modifier.fillMaxSize().padding(innerPadding),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = BmiPagePrimary)
            }
        } else {
            // Recomputed only when a load stores a new list.
            val stats = remember(records.value) { BmiDetailStats.from(records.value) }
            // The first record is passed on as the latest entry, which relies on the descending
            // sort in the loading effect.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(innerPadding),
                contentPadding = PaddingValues(top = 16.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = BmiLogsScreenLazyContent(
                    records.value.firstOrNull(),
                    genderLabel,
                    ageYears,
                    records,
                    errorMessage,
                    stats,
                    prefillRecord,
                    showCreateSheet,
                ),
            )
        }
    }

    // Either flag opens the same sheet: a set prefillRecord fills it from that entry, otherwise it
    // starts empty.
    if (showCreateSheet.value || prefillRecord.value != null) {
        // skipPartiallyExpanded opens the sheet straight to full height.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // One remembered action serves both the sheet's own dismiss and EnterBmiSheet's, and it
        // gets both state holders that keep the sheet open.
        val dismiss = remember { BmiLogsScreenDismissSheet(showCreateSheet, prefillRecord) }
        ModalBottomSheet(
            onDismissRequest = dismiss,
            sheetState = sheetState,
            containerColor = Color.White,
        ) {
            EnterBmiSheet(
                onDismiss = dismiss,
                onSaved = BmiLogsScreenRefresh(refreshKey),
                embeddedInModal = true,
                modifier = Modifier.fillMaxWidth(),
                prefillRecord = prefillRecord.value,
            )
        }
    }
}

/**
 * Fixed list items held once as values, so the same lambda instances are reused in every
 * composition.
 */
internal object BmiLogsScreenSlots {
    /** The placeholder in place of the list when there are no entries. */
    internal val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.wellness_bmi_empty_body),
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
            color = BmiPageMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }

    internal val allLogsTitleItem: @Composable LazyItemScope.() -> Unit = { AllLogsTitle(BmiPageInk) }
}

/** Title, the profile's gender and age, and the count of entries. */
@Composable
internal fun BmiPageHeader(genderLabel: String?, ageYears: Int, totalCount: Int, latest: BmiRecord?) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(stringResource(R.string.wellness_bmi_title), color = BmiPageInk, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // Gender is left out when null or blank and age when not positive; e.g. a blank gender
        // with age 34 leaves only the formatted age, and with both missing the line is skipped.
        val profileText = listOfNotNull(
            genderLabel?.takeIf { it.isNotBlank() },
            ageYears.takeIf { it > 0 }?.let { stringResource(R.string.wellness_years_old, it) },
        ).joinToString(", ")
        if (profileText.isNotEmpty()) {
            Text(profileText, color = BmiPageMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
        Text(
            text = when (totalCount) {
                0 -> stringResource(R.string.wellness_bmi_subtitle_none)
                1 -> stringResource(R.string.wellness_bmi_subtitle_one)
                else -> stringResource(R.string.wellness_bmi_subtitle_many, totalCount)
            },
            color = BmiPageMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        // The category chip shows only when there is a latest entry and bmiScaleBandFor finds a
        // band for its BMI.
        latest?.let { record -> bmiScaleBandFor(record.bmi)?.let { LogStatusChip(localizeBmiCategory(it.title), it.color) } }
    }
}

/** The newest entry's BMI, weight and height, or a prompt when there is none. */
@Composable
internal fun BmiLatestReadingCard(latest: BmiRecord?) {
    LogPageCard(title = stringResource(R.string.wellness_section_latest_reading)) {
        if (latest == null) {
            Text(stringResource(R.string.wellness_bmi_no_reading), color = BmiPageMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            // Returns from the card's content, so only the prompt is drawn inside the card.
            return@LogPageCard
        }
        // Formatted with a fixed pattern and Locale.US rather than the device locale, with — as
        // the fallback.
        Text(
            text = AppDateTime.formatApiUtc(latest.recordedAt, pattern = "d MMM yyyy", fallback = "—", locale = Locale.US),
            color = BmiPageMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The three tiles share the width equally; the BMI tile has an empty unit.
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
        // Null when there is no BMI or no band matches, and then no row is highlighted.
        val current = bmi?.let(::bmiScaleBandFor)
        BmiScaleBands.forEach { band ->
            val selected = band == current
            // The matching band's row gets a 12% tint of its own colour and a bold title.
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
    LogPageCard(title = stringResource(R.string.wellness_section_averages)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BmiValueTile(stringResource(R.string.wellness_bmi_title), stats.avgBmiText, "", Modifier.weight(1f))
            // A missing average is shown as —.
            BmiValueTile(stringResource(R.string.wellness_bmi_weight), stats.avgWeightKg?.let(::formatBmiNumber) ?: "—", stringResource(R.string.wellness_unit_kg), Modifier.weight(1f))
            BmiValueTile(stringResource(R.string.wellness_bmi_height), stats.avgHeightCm?.let(::formatBmiNumber) ?: "—", stringResource(R.string.wellness_unit_cm), Modifier.weight(1f))
        }
        // last30DaysText comes already formatted from BmiDetailStats.
        Text(stringResource(R.string.wellness_logs_in_last_30_days, stats.last30DaysText), color = BmiPageMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

/** One logged entry; a tap opens the sheet prefilled with it. */
@Composable
internal fun BmiLogEntryCard(record: BmiRecord, onUpdate: () -> Unit) {
    // The detail joins weight, height and date with middle dots, each number through
    // formatBmiNumber.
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

/**
 * Fixes the page primary colour and a 20 sp value for every BMI tile.
 */
@Composable
private fun BmiValueTile(title: String, value: String, unit: String, modifier: Modifier = Modifier) =
    LogValueTile(title, value, unit, BmiPagePrimary, modifier, valueSize = 20.sp)

/** One decimal with a '.', e.g. 22.857 becomes "22.9". */
private fun formatBmiNumber(value: Double): String = String.format(Locale.US, "%.1f", value)
