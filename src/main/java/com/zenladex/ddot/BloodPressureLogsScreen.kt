/*
 * Shows the blood-pressure log page and supplies the building blocks it shares with the BMI and
 * diet log pages. BloodPressureLogsScreen passes a loader, list content and an entry sheet to
 * WellnessLogsScreenFrame. The frame supplies the records state, the error state, the prefill
 * record and the sheet flag that the list content reads. The loader sorts readings newest first,
 * so the first record is treated as the latest, and stats are recomputed from the list whenever it
 * changes. The Log* composables fix the shared card, tile, chip and entry-row styling, and the Bp*
 * composables fill them with systolic, diastolic and pulse values.
 */
package com.zenladex.ddot

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.BpRecord
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * BpPageInk and BpPageMuted are internal because other log pages reuse them. The remaining colours
 * are private to this file.
 */
internal val BpPageInk = Color(0xFF1A1C24)
internal val BpPageMuted = Color(0xFF737A8A)
private val BpPagePrimary = Color(0xFF087BAC)
private val BpPageTile = Color(0xFFF7F9FC)
/**
 * A faint black outline shared by LogPageCard and LogEntryCard.
 */
private val BpPageBorder = Color.Black.copy(alpha = 0.06f)

/**
 * Loads the last 90 days of readings, newest first, and lists them under the latest reading, the
 * trend and the averages. One sheet serves a new reading and one prefilled from a tapped entry;
 * a save reloads the list.
 */
@Composable
fun BloodPressureLogsScreen(
    navController: NavHostController,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on context, so the repository is looked up again only when the context instance
    // changes.
    val repository = remember(context) { HealthRepository.get(context) }
    // The frame owns loading and reloading. This screen supplies only what to load, how to list it
    // and which sheet edits an entry.
    WellnessLogsScreenFrame(
        navController = navController,
        title = stringResource(R.string.wellness_bp_title),
        modifier = modifier,
        load = {
            val to = Date()
            val from = Calendar.getInstance().apply {
                // Subtracting 90 days from the current time through Calendar handles month and
                // year boundaries. The window runs from that instant to now.
                time = to
                add(Calendar.DAY_OF_YEAR, -90)
            }.time
            repository.getBpRecords(from, to, 100).sortedWith(RecordedAtDescendingComparator())
        },
        listContent = { records, errorMessage, prefillRecord, showCreateSheet ->
            val stats = remember(records.value) { BpDetailStats.from(records.value) }
            BloodPressureLogsLazyContent(records.value.firstOrNull(), stats, records, errorMessage, prefillRecord, showCreateSheet)
        },
        sheet = { record, onDismiss, onSaved ->
            EnterBpSheet(onDismiss, onSaved, embeddedInModal = true, modifier = Modifier.fillMaxWidth(), prefillRecord = record)
        },
        primary = BpPagePrimary,
    )
}

/** Title, counts and the latest reading's status, beside the page illustration. */
@Composable
internal fun BpPageHeader(totalCount: Int, last30Days: Int, latest: BpRecord?) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text column take all width left after the fixed-size illustration.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(stringResource(R.string.wellness_bp_title), color = BpPageInk, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(
                text = when (totalCount) {
                    0 -> stringResource(R.string.wellness_no_readings_yet)
                    1 -> stringResource(R.string.wellness_readings_one_recorded)
                    else -> stringResource(R.string.wellness_readings_recorded_in_30_days, totalCount, last30Days)
                },
                color = BpPageMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
            // No latest reading means no chip, so the header only shows the counts.
            latest?.let { BpStatusChip(BpDetailStatus.of(it.systolic, it.diastolic)) }
        }
        Image(
            painter = painterResource(id = R.drawable.bp_model),
            contentDescription = null,
            modifier = Modifier.width(84.dp).height(92.dp),
            contentScale = ContentScale.Fit,
        )
    }
}

/** The newest reading: its date, the three values and its status. */
@Composable
internal fun BpLatestReadingCard(latest: BpRecord) {
    LogPageCard(title = stringResource(R.string.wellness_section_latest_reading)) {
        // Locale.US keeps month names and the AM/PM marker in English whatever the device
        // language, with "—" passed as the fallback.
        Text(
            text = AppDateTime.formatApiUtc(latest.recordedAt, pattern = "d MMM yyyy, h:mm a", fallback = "—", locale = Locale.US),
            color = BpPageMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
        // Equal weights split the row into three same-width tiles. Systolic and diastolic use
        // their series colours, and pulse uses the ink colour.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LogValueTile(stringResource(R.string.wellness_bp_systolic), "${latest.systolic}", stringResource(R.string.wellness_unit_mmhg), BpSystolic, Modifier.weight(1f))
            LogValueTile(stringResource(R.string.wellness_bp_diastolic), "${latest.diastolic}", stringResource(R.string.wellness_unit_mmhg), BpDiastolic, Modifier.weight(1f))
            LogValueTile(stringResource(R.string.wellness_bp_pulse), "${latest.pulse}", stringResource(R.string.wellness_unit_bpm), BpPageInk, Modifier.weight(1f))
        }
        BpStatusChip(BpDetailStatus.of(latest.systolic, latest.diastolic))
    }
}

/**
 * One column per reading, oldest on the left: a systolic and a diastolic bar scaled from 40 to
 * 200 mmHg, with the pair under them.
 */
@Composable
internal fun BpTrendCard(records: List<BpRecord>) {
    LogPageCard(title = stringResource(R.string.wellness_section_recent_trend)) {
        Row(
            modifier = Modifier.fillMaxWidth().height(150.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Bottom,
        ) {
            // Each record gets weight 1f, so all columns share the card width equally. A longer
            // list gives narrower columns rather than scrolling.
            records.forEach { record ->
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Bottom) {
                        BpTrendBar(record.systolic, BpSystolic)
                        BpTrendBar(record.diastolic, BpDiastolic)
                    }
                    Spacer(Modifier.height(6.dp))
                    /**
                     * maxLines = 1 at 9sp keeps the pair on one line so columns stay aligned at
                     * the bottom.
                     */
                    Text("${record.systolic}/${record.diastolic}", color = BpPageMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                }
            }
        }
    }
}

@Composable
private fun BpTrendBar(value: Int, color: Color) {
    // Maps 40–200 mmHg onto 0–1 and clamps. Example: 120 gives (120 − 40) / 160 = 0.5, so 55dp
    // tall. 30 clamps to 0 and 220 clamps to 1.
    val ratio = ((value - 40f) / 160f).coerceIn(0f, 1f)
    Box(
        modifier = Modifier
            .width(10.dp)
            .height((110f * ratio).coerceAtLeast(6f).dp)
            .background(color.copy(alpha = 0.88f), RoundedCornerShape(4.dp)),
    )
}

/** Averages over the loaded readings and the count of the last 30 days. */
@Composable
internal fun BpAveragesCard(stats: BpDetailStats) {
    LogPageCard(title = stringResource(R.string.wellness_section_averages)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LogValueTile(stringResource(R.string.wellness_bp_systolic), stats.avgSystolicText, stringResource(R.string.wellness_unit_mmhg), BpSystolic, Modifier.weight(1f))
            LogValueTile(stringResource(R.string.wellness_bp_diastolic), stats.avgDiastolicText, stringResource(R.string.wellness_unit_mmhg), BpDiastolic, Modifier.weight(1f))
            LogValueTile(stringResource(R.string.wellness_bp_pulse), stats.avgPulseText, stringResource(R.string.wellness_unit_bpm), BpPageInk, Modifier.weight(1f))
        }
        // A separate line, because the 30-day count comes from stats and not from the tiles above.
        Text(stringResource(R.string.wellness_readings_in_last_30_days, stats.last30Days), color = BpPageMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

/** One logged reading; a tap opens the sheet prefilled with it. */
@Composable
internal fun BpLogEntryCard(record: BpRecord, onUpdate: () -> Unit) {
    // The title joins the pair with the unit, and the detail joins the pulse with the formatted
    // time. The chip is computed from the same systolic and diastolic values as the other cards.
    LogEntryCard(
        title = "${record.systolic}/${record.diastolic} ${stringResource(R.string.wellness_unit_mmhg)}",
        detail = "${stringResource(R.string.wellness_bp_pulse)} ${record.pulse} ${stringResource(R.string.wellness_unit_bpm)} · " +
            AppDateTime.formatApiUtc(record.recordedAt, pattern = "d MMM yyyy, h:mm a", fallback = "—", locale = Locale.US),
        onClick = onUpdate,
    ) { BpStatusChip(BpDetailStatus.of(record.systolic, record.diastolic)) }
}

@Composable
internal fun BpUpdateButton(onClick: () -> Unit) {
    LogNewEntryButton(title = stringResource(R.string.wellness_action_log_bp), color = BpPagePrimary, onClick = onClick)
}

/**
 * The home page's blood-pressure card: the dashboard card fed from the given values. Entry taps
 * and detail taps go to separate callbacks.
 */
@Composable
fun BloodPressureCard(
    recordedOn: String,
    systolic: String,
    diastolic: String,
    pulse: String,
    trendValues: List<Float>,
    onEnterBp: () -> Unit,
    onOpenBpDetails: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Wraps the plain strings and trend values into HomeBloodPressureCardState. Entry and detail
    // taps go to separate callbacks.
    BloodPressureDashboardCard(
        state = HomeBloodPressureCardState(recordedOn, systolic, diastolic, pulse, trendValues),
        onUpdate = onEnterBp,
        onOpenDetail = onOpenBpDetails,
        modifier = modifier,
    )
}

@Composable
private fun BpStatusChip(status: BpDetailStatus) {
    // Both when expressions have no else, so adding a value to BpDetailStatus stops them compiling
    // until it is mapped here. HIGH reuses the systolic series colour.
    val color = when (status) {
        BpDetailStatus.NORMAL -> Color(0xFF1F9E61)
        BpDetailStatus.ELEVATED -> Color(0xFFF29E1F)
        BpDetailStatus.HIGH -> BpSystolic
    }
    val label = when (status) {
        BpDetailStatus.NORMAL -> stringResource(R.string.wellness_bp_class_normal)
        BpDetailStatus.ELEVATED -> stringResource(R.string.wellness_bp_class_elevated)
        BpDetailStatus.HIGH -> stringResource(R.string.wellness_bp_class_high)
    }
    LogStatusChip(label, color)
}

/** A status label on a pale pill of its colour, as the BMI and blood-pressure log pages show. */
@Composable
internal fun LogStatusChip(label: String, color: Color) {
    Text(
        text = label,
        modifier = Modifier
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(50))
            .padding(horizontal = 9.dp, vertical = 5.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** A titled value over its unit (none when blank), in the BMI and blood-pressure cards. */
@Composable
internal fun LogValueTile(title: String, value: String, unit: String, color: Color, modifier: Modifier = Modifier, valueSize: TextUnit = 22.sp) {
    Column(
        modifier = modifier
            .background(BpPageTile, RoundedCornerShape(14.dp))
            .padding(horizontal = 10.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(title, color = BpPageMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Text(value, color = color, fontSize = valueSize, fontWeight = FontWeight.Bold, maxLines = 1)
        // An empty unit drops the third line, so such a tile is shorter than its neighbours.
        if (unit.isNotEmpty()) Text(unit, color = BpPageMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    }
}

/** A white rounded card with a bold title, as the BMI and blood-pressure log pages use. */
@Composable
internal fun LogPageCard(title: String, content: @Composable () -> Unit) {
    // Order matters. The first padding sits outside the white background as an 18dp side margin,
    // and the last padding is the 14dp inset inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
            .background(Color.White, RoundedCornerShape(18.dp))
            .border(1.dp, BpPageBorder, RoundedCornerShape(18.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(title, color = BpPageInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

/** A logged entry's row: its title over a detail line, and a trailing [chip]; a tap calls [onClick]. */
@Composable
internal fun LogEntryCard(title: String, detail: String, onClick: () -> Unit, chip: @Composable () -> Unit) {
    // clickable comes after the background and border but before the inner padding. So the whole
    // card, padding included, is the tap target, while the outer 18dp margin is not.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
            .background(Color.White, RoundedCornerShape(16.dp))
            .border(1.dp, BpPageBorder, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(text = title, color = BpPageInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(text = detail, color = BpPageMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
        // The chip is trailing content chosen by the caller, for example a status chip. It keeps
        // its own width after the weighted text column.
        chip()
    }
}

/**
 * The "log a new entry" row at the foot of the BMI, blood-pressure and diet log screens: a filled
 * add tile, the title and a trailing arrow.
 */
@Composable
internal fun LogNewEntryButton(
    title: String,
    color: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier.padding(horizontal = 18.dp),
    icon: ImageVector = Icons.Default.Add,
) {
    // The default modifier carries the 18dp side margin. A caller passing its own modifier
    // replaces that margin unless it adds one.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(color, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White)
        Text(text = title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // The weighted spacer pushes the arrow to the trailing edge, however long the title is.
        Spacer(Modifier.weight(1f))
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White.copy(alpha = 0.85f),
        )
    }
}
