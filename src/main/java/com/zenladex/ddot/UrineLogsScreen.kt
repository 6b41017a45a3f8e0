/*
 * Shows a list of urine wellness logs, with summary stats, a 14-day activity strip and a bottom
 * sheet for creating or editing a log. UrineLogsScreen loads up to 100 records from
 * HealthRepository in an effect keyed on refreshCounter and keeps them in state. It passes the
 * records to UrineOverview (through UrineLogStats), to UrinePatternCard, and to one
 * UrineLogEntryCard per record. The edit buttons and the new-log button set sheetRecord or
 * createSheet, which opens EnterUrineWellnessSheet, and a save increments refreshCounter so the
 * load runs again. The helpers at the end map stored color and smell keys to accent colors and
 * fall back to a default for unknown keys.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.toDisplayMessage
import com.zenladex.ddot.api.models.WellnessRecord
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CancellationException

/**
 * Palette shared by the composables below; UrinePageOrange and UrinePageMuted also serve as the
 * fallback accents in urineColor and urineSmellColor.
 */
private val UrinePageSurface = Color(0xFFF2F5FA)
private val UrinePageInk = Color(0xFF1A1C24)
private val UrinePageMuted = Color(0xFF737A8A)
private val UrinePagePrimary = Color(0xFF096AA3)
private val UrinePageOrange = Color(0xFFEA850F)
private val UrinePageTile = Color(0xFFFFFAF0)
private val UrinePageBorder = Color.Black.copy(alpha = 0.06f)
private val UrinePagePositive = Color(0xFF1F9E61)

/**
 * Owns all screen state, and child composables receive only values and callbacks; the opt-in is
 * needed for ModalBottomSheet and its sheet state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UrineLogsScreen(
    navController: NavHostController,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current

    // Keyed on context, so the repository lookup runs again only if the context changes and not on
    // each recomposition.
    val repository = remember(context) { HealthRepository.get(context) }
    var records by remember { mutableStateOf<List<WellnessRecord>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // A non-null sheetRecord means editing that record, while createSheet set to true means
    // creating a new one; each callback below sets one and clears the other so the sheet never
    // sees both.
    var sheetRecord by remember { mutableStateOf<WellnessRecord?>(null) }
    var createSheet by remember { mutableStateOf(false) }
    // Incrementing this is the only way to reload, because it is the key of the LaunchedEffect
    // below.
    var refreshCounter by remember { mutableIntStateOf(0) }

    // Runs on first composition and again on each refreshCounter change; a new key cancels a load
    // still in flight before starting the next one.
    LaunchedEffect(refreshCounter) {
        isLoading = true
        errorMessage = null
        runCatching { repository.listUrineWellness(limit = 100) }
            .onSuccess { records = it }
            .onFailure {
                // runCatching also catches the coroutine's CancellationException; rethrowing it
                // lets a cancelled load end quietly instead of wiping the records and showing an
                // error.
                if (it is CancellationException) throw it
                // Clearing the list on failure means the error shows together with the empty-state
                // text rather than beside stale entries.
                records = emptyList()
                errorMessage = it.toDisplayMessage()
            }
        // Reached after both success and failure, since every failure other than cancellation is
        // absorbed above.
        isLoading = false
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            DetailScreenTopAppBar(
                title = stringResource(R.string.wellness_urine_title),
                onBack = { navController.popBackStack() },
                titleContentColor = UrinePageInk
            )
        },
        containerColor = UrinePageSurface
    ) { padding ->
        if (isLoading) {
            // While loading, only a centered spinner is drawn and the early return skips the list,
            // so each reload briefly replaces the whole list.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = UrinePagePrimary)
            }
            return@Scaffold
        }

        // Stats are recomputed only when a new records list is assigned, not on every
        // recomposition.
        val stats = remember(records) { UrineLogStats.from(records) }

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(
                top = 16.dp,
                bottom = 28.dp
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The overview, the pattern strip and the section label appear only when there is at
            // least one record.
            if (records.isNotEmpty()) {
                item(key = "urine-overview") {
                    UrineOverview(stats = stats)
                }
                item(key = "urine-pattern") {
                    UrinePatternCard(records = records)
                }
                item(key = "urine-logs-label") {
                    Text(
                        text = stringResource(R.string.wellness_section_urine_logs),
                        modifier = Modifier.padding(top = 6.dp),
                        color = UrinePageInk,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // The error row sits after the header items; after a failed load the records are
            // empty, so the row is followed by the empty-state text.
            errorMessage?.let { message ->
                item(key = "urine-error") {
                    Text(
                        text = message,
                        color = BowelFlowNegative,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
            if (records.isEmpty()) {
                item(key = "urine-empty") {
                    Text(
                        text = stringResource(R.string.wellness_urine_empty),
                        color = UrinePageMuted,
                        fontSize = 13.sp
                    )
                }
            } else {
                // Item keys are built from record ids, so the ids must be unique within the list,
                // because LazyColumn rejects duplicate keys. The edit callback clears createSheet
                // and sets sheetRecord, which opens the sheet in edit mode.
                items(records, key = { "urine-${it.id}" }) { record ->
                    UrineLogEntryCard(
                        record = record,
                        onEdit = {
                            createSheet = false
                            sheetRecord = record
                        }
                    )
                }
            }
            // The new-log button is always the last item, even after a failed load or when there
            // are no records.
            item(key = "urine-new") {
                Spacer(modifier = Modifier.height(4.dp))
                UrineLogNewButton(
                    onClick = {
                        sheetRecord = null
                        createSheet = true
                    }
                )
            }
        }
    }

    // The sheet is composed only while one of the two flags is set; because its state is created
    // inside this branch, each opening starts fully expanded with fresh state.
    if (createSheet || sheetRecord != null) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // Remembered so the dismiss callback keeps one identity across recompositions; resetting
        // both flags removes this whole branch.
        val dismissSheet = remember {
            {
                createSheet = false
                sheetRecord = null
            }
        }

        ModalBottomSheet(
            onDismissRequest = dismissSheet,
            sheetState = sheetState,
            containerColor = Color.White
        ) {
            // visible is always true because the enclosing if already controls visibility, and
            // record decides between create (null) and edit. onSaved only increments
            // refreshCounter, which reruns the load effect.
            EnterUrineWellnessSheet(
                visible = true,
                record = sheetRecord,
                modifier = Modifier.fillMaxWidth(),
                onDismiss = {
                    createSheet = false
                    sheetRecord = null
                },
                onSaved = {
                    refreshCounter += 1
                }
            )
        }
    }
}

/**
 * Lays out six tiles in three rows of two, taken from precomputed UrineLogStats: the counts are
 * converted with toString, and the key fields go through localizeUrineOrBowelToken.
 */
@Composable
private fun UrineOverview(stats: UrineLogStats) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(UrinePageTile)
            .border(1.dp, UrinePageBorder, RectangleShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = stringResource(R.string.wellness_section_overview),
            color = UrinePageInk,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Giving both tiles weight(1f) splits each row evenly regardless of how long the
            // values are.
            UrineStatTile(
                icon = Icons.Default.AccessTime,
                iconColor = UrinePageOrange,
                value = stats.last24Hours.toString(),
                label = stringResource(R.string.wellness_last_24_hours),
                modifier = Modifier.weight(1f)
            )
            UrineStatTile(
                icon = Icons.Default.CalendarMonth,
                iconColor = UrinePagePrimary,
                value = stats.last7Days.toString(),
                label = stringResource(R.string.wellness_last_7_days),
                modifier = Modifier.weight(1f)
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The icon tint uses the same key-to-color mapping as the color metric on each entry
            // card.
            UrineStatTile(
                icon = Icons.Default.WaterDrop,
                iconColor = urineColor(stats.commonColorKey),
                value = localizeUrineOrBowelToken(stats.commonColorKey),
                label = stringResource(R.string.wellness_most_common_color),
                modifier = Modifier.weight(1f)
            )
            UrineStatTile(
                icon = Icons.Default.Info,
                iconColor = urineSmellColor(stats.commonSmellKey),
                value = localizeUrineOrBowelToken(stats.commonSmellKey),
                label = stringResource(R.string.wellness_typical_smell),
                modifier = Modifier.weight(1f)
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            UrineStatTile(
                icon = Icons.Default.Info,
                iconColor = UrinePageOrange,
                value = localizeUrineOrBowelToken(stats.typicalUrgencyKey),
                label = stringResource(R.string.wellness_typical_urgency),
                modifier = Modifier.weight(1f)
            )
            UrineStatTile(
                icon = Icons.Default.Repeat,
                iconColor = UrinePagePrimary,
                value = stats.averageTimes,
                label = stringResource(R.string.wellness_urine_avg_times),
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * Draws a rounded white card with a circular badge, where the icon in iconColor sits on the same
 * color at 14% alpha, followed by a bold value and a muted label.
 */
@Composable
private fun UrineStatTile(
    icon: ImageVector,
    iconColor: Color,
    value: String,
    label: String,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .background(Color.White, RoundedCornerShape(14.dp))
            .border(1.dp, UrinePageBorder, RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .background(iconColor.copy(alpha = 0.14f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = iconColor)
        }
        // Values longer than 10 characters shrink from 20 sp to 15 sp, so "3" stays at 20 sp while
        // an 11-character word drops to 15 sp; anything still too wide is cut to one line with an
        // ellipsis.
        Text(
            text = value,
            color = UrinePageInk,
            fontSize = if (value.length > 10) 15.sp else 20.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = label,
            color = UrinePageMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Draws one shaded cell per day for the last 14 days, with darker cells for more logs, and a line
 * giving the number of logs in that period.
 */
@Composable
private fun UrinePatternCard(records: List<WellnessRecord>) {
    // A single remembered Calendar is reused for the day-of-week check on every cell and is
    // overwritten with each date in turn.
    val calendar = remember { Calendar.getInstance() }
    // Formats only the day of the month, used for the few labelled cells.
    val dayLabelFormat = remember { SimpleDateFormat("d", Locale.US) }
    // Buckets the records by local calendar day: each timestamp is parsed as UTC and then
    // formatted as yyyy-MM-dd in the device's default time zone, so a late-evening UTC record can
    // land on the next day east of UTC. Timestamps that fail to parse are dropped, and three logs
    // on one local day give that day key a count of 3.
    val counts = remember(records) {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        records.mapNotNull { item ->
            AppDateTime.parseApiUtc(item.recordedAt)?.let { format.format(it) }
        }.groupingBy { it }.eachCount()
    }
    // Builds 14 dates with the oldest first: daysAgo runs from 13 down to 0, and each date is now
    // minus that many days at the current time of day. The list is rebuilt only when records
    // change.
    val days = remember(records) {
        (0..13).reversed().map { daysAgo ->
            val calendar = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -daysAgo) }
            calendar.time
        }
    }
    // This must use the same pattern as the keys in counts, or the lookups below would never
    // match.
    val keyFormat = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = stringResource(R.string.wellness_section_pattern),
            color = UrinePageInk,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Each cell looks up its day's bucket and treats a missing key as 0 logs.
            days.forEach { date ->
                val count = counts[keyFormat.format(date)] ?: 0
                // Labelled cells are taller than unlabelled ones, and the row's top alignment
                // keeps all the boxes level. The day check compares against days.first() and
                // days.last(), which are the same Date objects, and writes each date into the
                // shared calendar before reading its weekday.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .background(
                                when {
                                    // Shading ramp: 0 logs gives light gray, 1 gives the primary
                                    // color at 35% alpha, 2 gives 65%, and 3 or more gives the
                                    // full primary color.
                                    count >= 3 -> UrinePagePrimary
                                    count == 2 -> UrinePagePrimary.copy(alpha = 0.65f)
                                    count == 1 -> UrinePagePrimary.copy(alpha = 0.35f)
                                    else -> Color(0xFFE8ECF2)
                                },
                                RoundedCornerShape(4.dp)
                            )
                    )
                    // Label the first and last day and every Sunday
                    if (date == days.first() || date == days.last() ||
                        calendar.apply { time = date }.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                    ) {
                        Text(
                            text = dayLabelFormat.format(date),
                            color = UrinePageMuted,
                            fontSize = 8.sp
                        )
                    }
                }
            }
        }
        // Counts records strictly after days.first(), which is the instant exactly 13 days before
        // the list was built and not the start of that day. A log from earlier on the first shown
        // day is shaded in its cell but not counted here, and unparseable timestamps are not
        // counted.
        val periodCount = records.count { item ->
            val date = AppDateTime.parseApiUtc(item.recordedAt) ?: return@count false
            date.after(days.first())
        }
        // The count is passed as the format argument of the plural-free string resource.
        Text(
            text = stringResource(R.string.wellness_logs_in_last_14_days, periodCount),
            color = UrinePageMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * One log card: a header with the timestamp and an edit button, four metric columns, a hydration
 * hint, and optional pain and notes rows.
 */
@Composable
private fun UrineLogEntryCard(record: WellnessRecord, onEdit: () -> Unit) {
    val data = record.data
    val accent = urineColor(data?.color)
    // Formatted with a US-locale day, month, year and 12-hour time pattern; falls back to an em
    // dash when recordedAt cannot be parsed.
    val recordedAt = AppDateTime.parseApiUtc(record.recordedAt)?.let {
        SimpleDateFormat("d MMM yyyy, h:mm a", Locale.US).format(it)
    } ?: "—"

    // Hydration is an exact, case-sensitive match on three keys, unlike urineColor, which
    // lowercases first; "Yellow" therefore gets the yellow accent but reads as not hydrated, and
    // null data or a null color also count as not hydrated.
    val hydrated = data?.color in setOf("light_yellow", "clear", "yellow")
    val hydrationLabel = localizeUrineHydrationHint(hydrated)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(UrinePageTile)
            .border(1.dp, UrinePageBorder, RectangleShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = recordedAt,
                    color = UrinePageInk,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = stringResource(R.string.wellness_urine_log_label),
                    color = UrinePageMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            // A 36 dp tap target; the onEdit passed in by the screen opens the sheet in edit mode
            // for this record.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(Color(0xFFFFF7E6), RoundedCornerShape(10.dp))
                    .clickable(onClick = onEdit),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Edit,
                    contentDescription = stringResource(R.string.wellness_urine_sheet_edit),
                    modifier = Modifier.size(16.dp),
                    tint = UrinePageOrange
                )
            }
        }

        // Four equal-width columns; each value is a single line, ellipsized when too wide.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            UrineMetric(
                label = stringResource(R.string.wellness_urine_pie_color),
                value = localizeUrineOrBowelToken(data?.color),
                accent = accent,
                modifier = Modifier.weight(1f)
            )
            UrineMetric(
                label = stringResource(R.string.wellness_urine_pie_smell),
                value = localizeUrineOrBowelToken(data?.smell),
                accent = urineSmellColor(data?.smell),
                modifier = Modifier.weight(1f)
            )
            UrineMetric(
                label = stringResource(R.string.wellness_urine_pie_urgency),
                value = localizeUrineOrBowelToken(data?.urgency),
                accent = UrinePageOrange,
                modifier = Modifier.weight(1f)
            )
            // Frequency is shown as its raw number, or as an em dash when it or the data is null.
            UrineMetric(
                label = stringResource(R.string.wellness_urine_pie_times),
                value = data?.frequency?.toString() ?: "—",
                accent = UrinePagePrimary,
                modifier = Modifier.weight(1f)
            )
        }

        // The icon and the hint text share the hydrated flag's color: UrinePagePositive when
        // hydrated, orange otherwise.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Default.WaterDrop,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (hydrated) UrinePagePositive else UrinePageOrange
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.wellness_hydration),
                color = UrinePageMuted,
                fontSize = 12.sp
            )
            // A weighted spacer pushes the hint to the right edge of the row.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = hydrationLabel,
                color = if (hydrated) UrinePagePositive else UrinePageOrange,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // Shown only for a pain level above 0, so both null and 0 are hidden; a level of 4 renders
        // as the short label followed by "4/10".
        data?.painLevel?.takeIf { it > 0 }?.let { pain ->
            Text(
                text = "${stringResource(R.string.wellness_pain_short)}  $pain/10",
                color = UrinePageInk,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // Notes are hidden when null, empty or whitespace only.
        data?.notes?.takeIf { it.isNotBlank() }?.let { notes ->
            Text(
                text = notes,
                color = UrinePageInk,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * Stacks a centered muted label over a bold value drawn in the accent color.
 */
@Composable
private fun UrineMetric(label: String, value: String, accent: Color, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = label,
            color = UrinePageMuted,
            fontSize = 10.sp
        )
        Text(
            text = value,
            color = accent,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * A full-width tappable row; the onClick passed in by the screen clears sheetRecord and opens the
 * sheet in create mode.
 */
@Composable
private fun UrineLogNewButton(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF2F5FF))
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(UrinePagePrimary, RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Default.Add, contentDescription = null, tint = Color.White)
        }
        Spacer(modifier = Modifier.width(14.dp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = stringResource(R.string.wellness_action_log_urine),
                color = UrinePagePrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = stringResource(R.string.wellness_urine_cta_subtitle),
                color = UrinePageMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
        // A weighted spacer pushes the arrow to the trailing edge.
        Spacer(modifier = Modifier.weight(1f))
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = null,
            tint = UrinePagePrimary
        )
    }
}

/**
 * Turns a snake_case key into title-cased words: "light_yellow" becomes "light yellow", then the
 * words "light" and "yellow", then "Light Yellow". Consecutive separators produce empty words,
 * which survive as extra spaces.
 */
private fun String.toUrineDisplayName(): String =
    replace('_', ' ')
        .split(' ')
        .joinToString(" ") { word -> word.replaceFirstChar { it.titlecase(Locale.US) } }

/**
 * The lookup lowercases with Locale.US so device-locale casing rules cannot change the keys, and
 * "amber" and "orange" share one color. Null or unknown keys fall back to UrinePageOrange, and
 * each color is built from RGB fractions with full alpha.
 */
private fun urineColor(key: String?): Color = when (key?.lowercase(Locale.US)) {
    "clear" -> Color(0.82f, 0.90f, 0.98f)
    "yellow" -> Color(0.90f, 0.78f, 0.18f)
    "light_yellow" -> Color(0.78f, 0.68f, 0.18f)
    "amber" -> Color(0.85f, 0.52f, 0.08f)
    "orange" -> Color(0.85f, 0.52f, 0.08f)
    "red" -> Color(0.82f, 0.22f, 0.25f)
    "dark_yellow" -> Color(0.72f, 0.55f, 0.08f)
    "brown" -> Color(0.55f, 0.38f, 0.22f)
    else -> UrinePageOrange
}

/**
 * Uses the same case-insensitive lookup; "sweet_fruity" and "sweet" share one color, and null or
 * unknown keys fall back to UrinePageMuted.
 */
private fun urineSmellColor(key: String?): Color = when (key?.lowercase(Locale.US)) {
    "normal" -> Color(0.20f, 0.62f, 0.42f)
    "strong" -> Color(0.88f, 0.40f, 0.15f)
    "ammonia" -> Color(0.45f, 0.55f, 0.65f)
    "foul" -> Color(0.72f, 0.28f, 0.22f)
    "sweet_fruity", "sweet" -> Color(0.55f, 0.35f, 0.75f)
    else -> UrinePageMuted
}
