/*
 * Shows stool wellness records on one scrollable screen. A keyed effect loads up to 100 records
 * from the repository and sorts them newest first. The list then shows an error line if the load
 * failed, an overview of derived stats, a 14-day activity strip, one card per record and a button
 * to log a new entry. Creating and editing share one modal sheet: `showCreateSheet` opens it
 * empty, and a non-null `editingRecord` opens it with that record. A save bumps `refreshKey`,
 * which reruns the load. Private helpers turn colour and urgency keys, pain levels and a combined
 * status score into colours and labels.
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.WellnessRecord
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/**
 * Palette for this screen's composables. Only `BowelFlowNegative` is internal, so it alone can be
 * used from other files in the module.
 */
private val BowelPageSurface = Color(0xFFF2F5FA)
private val BowelPageInk = Color(0xFF1A1C24)
private val BowelPageMuted = Color(0xFF737A8A)
private val BowelPagePrimary = Color(0xFF096AA3)
private val BowelPageOrange = Color(0xFFEA850F)
private val BowelPageTile = Color(0xFFFFFAF0)
private val BowelPageBorder = Color.Black.copy(alpha = 0.06f)
private val BowelPagePositive = Color(0xFF1F9E61)
internal val BowelFlowNegative = Color(0xFFE64D38)

/**
 * Owns all of the screen's state: the records, loading and error flags, sheet flags and the
 * refresh counter. The child composables receive plain values and callbacks and never change this
 * state themselves.
 */
@Composable
fun BowelLogsScreen(navController: NavHostController, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on the context, so the repository is looked up once and not on every recomposition.
    val repository = remember(context) { HealthRepository.get(context) }
    var records by remember { mutableStateOf<List<WellnessRecord>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var editingRecord by remember { mutableStateOf<WellnessRecord?>(null) }
    var showCreateSheet by remember { mutableStateOf(false) }
    // Only changes to this value matter. Incrementing it restarts the `LaunchedEffect` keyed on
    // it, which cancels any load still running and fetches again.
    var refreshKey by remember { mutableIntStateOf(0) }

    // Runs on first composition and again each time `refreshKey` changes. It resets the loading
    // and error flags before each fetch, so a retry clears an earlier error message.
    LaunchedEffect(refreshKey) {
        isLoading = true
        errorMessage = null
        // `runCatching` also catches coroutine cancellation. The failure branch therefore rethrows
        // `CancellationException`, so a superseded load stops instead of being shown as an error.
        runCatching {
            repository.listStoolWellness(100)
        }.onSuccess {
            // Timestamps that fail to parse fall back to `Date(0)`, the epoch, so those records
            // sort after every dated one at the bottom of the list.
            records = it.sortedByDescending { item -> AppDateTime.parseApiUtc(item.recordedAt) ?: Date(0) }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            // Clearing the list on failure means the screen never mixes an error message with
            // records from an earlier load.
            records = emptyList()
            // Uses the exception's own message when it has one; otherwise it uses the localized
            // generic load error.
            errorMessage = error.message ?: context.getString(R.string.wellness_bowel_error_load)
        }
        // Reached after success or an ordinary failure. A cancelled load rethrows before this
        // line, and the effect that replaces it sets the flag again.
        isLoading = false
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            DetailScreenTopAppBar(
                title = stringResource(R.string.wellness_bowel_title),
                onBack = { navController.popBackStack() },
                titleContentColor = BowelPageInk,
            )
        },
        containerColor = BowelPageSurface,
    ) { innerPadding ->
        if (isLoading) {
            // While loading, only a centred spinner fills the padded content area.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = BowelPagePrimary)
            }
            // Ends the Scaffold content lambda early, so the list and its derived stats are not
            // composed while a load is in flight.
            return@Scaffold
        }

        // Recomputed only when a new records list is assigned, not on every recomposition.
        val stats = remember(records) { BowelLogStats.from(records) }

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentPadding = PaddingValues(top = 16.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { Spacer(modifier = Modifier.height(4.dp)) }
            // After a failure the records are empty, so this message sits above an overview,
            // pattern strip and empty placeholder that are all built from an empty list.
            if (errorMessage != null) {
                item {
                    Text(
                        text = errorMessage.orEmpty(),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 18.dp),
                    )
                }
            }
            item { BowelOverview(stats = stats) }
            item { BowelPatternCard(records = records) }

            item {
                Row(
                    modifier = Modifier.padding(horizontal = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.wellness_section_recent_logs),
                        color = BowelPageInk,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            // With no records, a single placeholder line stands in for the cards. The overview and
            // pattern card above are still shown.
            if (records.isEmpty()) {
                item {
                    Text(
                        text = stringResource(R.string.wellness_no_records_yet),
                        color = BowelPageMuted,
                        fontSize = 14.sp,
                        modifier = Modifier
                            .padding(horizontal = 18.dp)
                            .padding(vertical = 4.dp),
                    )
                }
            } else {
                // The index is ignored. Tapping edit stores that record in `editingRecord`, which
                // opens the sheet in edit mode further down.
                itemsIndexed(records) { _, item ->
                    BowelLogEntryCard(
                        record = item,
                        onEdit = { editingRecord = item },
                    )
                }
            }

            item {
                Spacer(modifier = Modifier.height(8.dp))
                // Sets only the create flag. `editingRecord` stays null, so the sheet opens empty.
                BowelLogNewButton(
                    onClick = {
                        showCreateSheet = true
                    },
                )
            }
        }
    }

    // Either flag opens the sheet. Both dismiss paths clear both flags, so the next opening never
    // inherits the previous mode.
    if (showCreateSheet || editingRecord != null) {
        // `skipPartiallyExpanded` makes the sheet open straight to its full height instead of
        // stopping at a half-height state.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = {
                showCreateSheet = false
                editingRecord = null
            },
            sheetState = sheetState,
            containerColor = Color.White,
        ) {
            // `onSaved` only bumps `refreshKey` to reload the list. Closing the sheet is left to
            // `onDismiss`, and `editingRecord` decides whether the sheet edits or creates.
            EnterStoolWellnessSheet(
                onDismiss = {
                    showCreateSheet = false
                    editingRecord = null
                },
                onSaved = {
                    refreshKey += 1
                },
                showHeaderTitle = true,
                modifier = Modifier.fillMaxWidth(),
                editingRecord = editingRecord,
            )
        }
    }
}

/**
 * Lays out six stat tiles from a precomputed `BowelLogStats`, in three rows of two. Each tile has
 * weight 1, so the two in a row share the width equally.
 */
@Composable
internal fun BowelOverview(stats: BowelLogStats) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(BowelPageTile)
            .border(1.dp, BowelPageBorder)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = stringResource(R.string.wellness_section_overview),
            color = BowelPageInk,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        // `Alignment.Top` keeps tiles in a row aligned at the top when one label wraps to more
        // lines than its neighbour.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            BowelStatTile(
                icon = Icons.Default.AccessTime,
                iconColor = BowelPageOrange,
                value = "${stats.last24Hours}",
                label = stringResource(R.string.wellness_last_24_hours),
                modifier = Modifier.weight(1f),
            )
            BowelStatTile(
                icon = Icons.Default.CalendarMonth,
                iconColor = BowelPagePrimary,
                value = "${stats.last7Days}",
                label = stringResource(R.string.wellness_last_7_days),
                modifier = Modifier.weight(1f),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            BowelStatTile(
                icon = Icons.Default.Favorite,
                iconColor = BowelPagePositive,
                value = stats.averagePain,
                label = stringResource(R.string.wellness_bowel_avg_pain),
                modifier = Modifier.weight(1f),
            )
            BowelStatTile(
                icon = Icons.Default.VerifiedUser,
                iconColor = BowelPagePositive,
                value = stats.normalStatus,
                label = stringResource(R.string.wellness_bowel_normal_status),
                modifier = Modifier.weight(1f),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The icon tint comes from the most common colour key through `bowelColor`, so a null
            // or unrecognised key shows the page orange.
            BowelStatTile(
                icon = Icons.Default.Info,
                iconColor = bowelColor(stats.commonColorKey),
                value = localizeUrineOrBowelToken(stats.commonColorKey),
                label = stringResource(R.string.wellness_most_common_color),
                modifier = Modifier.weight(1f),
            )
            // Tinted by `bowelUrgencyColor`, which shows the muted grey for a missing or unknown
            // urgency key.
            BowelStatTile(
                icon = Icons.Default.WaterDrop,
                iconColor = bowelUrgencyColor(stats.typicalUrgencyKey),
                value = localizeUrineOrBowelToken(stats.typicalUrgencyKey),
                label = stringResource(R.string.wellness_typical_urgency),
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/** How many movements the list holds. */
@Composable
internal fun BowelLogSummary(records: MutableState<List<WellnessRecord>>) {
    // Reads `.value` from the state holder during composition, so the text recomposes whenever the
    // list is replaced.
    Text(
        text = localizeWellnessMovementCountSubtitle(records.value.size),
        color = BowelPageMuted,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(horizontal = 18.dp),
    )
}

/**
 * Hands the stored message and a fallback resource id to `localizeWellnessLoadError`, and draws
 * the result in the shared negative colour.
 */
@Composable
internal fun BowelLogError(errorMessage: MutableState<String?>) {
    Text(
        text = localizeWellnessLoadError(errorMessage.value, R.string.wellness_bowel_error_load),
        color = BowelFlowNegative,
        fontSize = 13.sp,
        modifier = Modifier.padding(horizontal = 18.dp),
    )
}

/**
 * Fixed placeholder text with the same horizontal inset as the other list rows.
 */
@Composable
internal fun BowelLogsEmptyState() {
    Text(
        text = stringResource(R.string.wellness_bowel_empty),
        color = BowelPageMuted,
        fontSize = 14.sp,
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp),
    )
}

/**
 * Card with an icon badge, a large value and a small label. The badge background is the icon
 * colour at 14% alpha, so each tile's tint matches its icon.
 */
@Composable
private fun BowelStatTile(
    icon: ImageVector,
    iconColor: Color,
    value: String,
    label: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .background(Color.White, RoundedCornerShape(14.dp))
            .border(1.dp, BowelPageBorder, RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A 30dp circle around a 14dp icon leaves an even ring of tinted background.
        Box(
            modifier = Modifier
                .size(30.dp)
                .background(iconColor.copy(alpha = 0.14f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = iconColor, modifier = Modifier.size(14.dp))
        }
        // Values longer than 10 characters drop from 20sp to 15sp and stay on one ellipsized line.
        // For example, a count like "3" stays at 20sp, while an 11-character localized token is
        // drawn at 15sp.
        Text(
            text = value,
            color = BowelPageInk,
            fontSize = if (value.length > 10) 15.sp else 20.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = label,
            color = BowelPageMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Draws a 14-day strip with one cell per local day, shaded by how many records fall on that day. A
 * count line below it gives the number of records in the same window.
 */
@Composable
internal fun BowelPatternCard(records: List<WellnessRecord>) {
    // A single Calendar is reused for the day-of-week check in the loop. Each check overwrites its
    // time before reading it.
    val calendar = remember { Calendar.getInstance() }
    // Builds offsets 0 to 13 back from now, then reverses them so the oldest day is first. Every
    // entry keeps the current time of day, and the list is rebuilt only when `records` changes.
    val dates = remember(records) {
        (0..13).map { offset ->
            Calendar.getInstance().apply {
                add(Calendar.DAY_OF_YEAR, -offset)
            }.time
        }.reversed()
    }

    // Counts records per "yyyy-MM-dd" day key, formatted in the default time zone. Records whose
    // timestamp fails to parse are dropped. For example, two records on the same local day give
    // that key a count of 2.
    val counts = remember(records) {
        records.mapNotNull { record ->
            AppDateTime.parseApiUtc(record.recordedAt)?.let { date ->
                java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
            }
        }.groupingBy { it }.eachCount()
    }

    // Formatters are remembered so they are not recreated on each recomposition. `dayFormatter`
    // uses the same pattern as the count keys, so lookups match.
    val dateFormatter = remember { java.text.SimpleDateFormat("d", Locale.US) }
    val dayFormatter = remember { java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = stringResource(R.string.wellness_section_pattern),
            color = BowelPageInk,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // The strip has a fixed 14 cells. Days with no key in `counts` are treated as zero.
            dates.forEach { date ->
                val key = dayFormatter.format(date)
                val count = counts[key] ?: 0
                // Shading by count: 0 gives light grey, 1 gives 35% primary, 2 gives 65%, and 3 or
                // more gives full primary.
                val color = when {
                    count >= 3 -> BowelPagePrimary
                    count == 2 -> BowelPagePrimary.copy(alpha = 0.65f)
                    count == 1 -> BowelPagePrimary.copy(alpha = 0.35f)
                    else -> Color(0xFFE8ECF2)
                }
                // Unlabelled days get no text, so their columns are shorter. The top alignment of
                // the row keeps all the squares on one line.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .background(color, RoundedCornerShape(4.dp)),
                    )
                    // Label the first and last day and every Sunday in between
                    if (date == dates.first() || date == dates.last() || calendar.apply { time = date }.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                        Text(
                            text = dateFormatter.format(date),
                            color = BowelPageMuted,
                            fontSize = 8.sp,
                        )
                    }
                }
            }
        }

        // Counts records strictly after `dates.first()`, which is 13 days back at the clock time
        // when `dates` was built. For example, if it was built at 15:00, a record from 10:00 on
        // that first day is shaded in its cell but not counted here. Unparseable timestamps are
        // never counted.
        val last14Days = records.count { record ->
            AppDateTime.parseApiUtc(record.recordedAt)?.after(dates.first()) == true
        }
        Text(
            text = stringResource(R.string.wellness_logs_in_last_14_days, last14Days),
            color = BowelPageMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Card for one record showing its date, four metrics, a derived status and the notes. The edit
 * button passes control back through `onEdit`.
 */
@Composable
internal fun BowelLogEntryCard(
    record: WellnessRecord,
    onEdit: () -> Unit,
) {
    val data = record.data
    val accent = bowelColor(data?.color)
    val date = AppDateTime.parseApiUtc(record.recordedAt)
    // Formatted in the device's default time zone with a US locale. If the timestamp does not
    // parse, the header shows a dash.
    val dateText = date?.let { java.text.SimpleDateFormat("d MMM yyyy, h:mm a", Locale.US).format(it) }
    // A missing pain level counts as 0, so a record with no data scores from urgency alone.
    val status = bowelOverallStatus(data?.painLevel ?: 0, data?.urgency)
    // Notes are trimmed. Null or blank notes fall back to the localized no-notes string.
    val fallbackNotes = data?.notes?.trim().takeIf { !it.isNullOrBlank() } ?: stringResource(R.string.wellness_no_notes)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(BowelPageTile)
            .border(1.dp, BowelPageBorder)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = dateText ?: "—",
                    color = BowelPageInk,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = stringResource(R.string.wellness_bowel_title),
                    color = BowelPageMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Only this 36dp box is clickable, so tapping elsewhere on the card does nothing.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(Color(0xFFFFF7E6), RoundedCornerShape(10.dp))
                    .clickable(onClick = onEdit),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.Edit,
                    contentDescription = stringResource(R.string.wellness_bowel_sheet_edit),
                    modifier = Modifier.size(16.dp),
                    tint = BowelPageOrange,
                )
            }
        }

        // Four equal-weight columns. Long values are ellipsized by `BowelMetric`, not wrapped.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            BowelMetric(
                label = stringResource(R.string.wellness_bowel_pie_color),
                value = localizeUrineOrBowelToken(data?.color),
                accent = accent,
                modifier = Modifier.weight(1f),
            )
            BowelMetric(
                label = stringResource(R.string.wellness_bowel_consistency),
                value = localizeBowelConsistencyLabel(data?.consistency),
                accent = BowelPageInk,
                modifier = Modifier.weight(1f),
            )
            BowelMetric(
                label = stringResource(R.string.wellness_bowel_pie_urgency),
                value = localizeUrineOrBowelToken(data?.urgency),
                accent = bowelUrgencyColor(data?.urgency),
                modifier = Modifier.weight(1f),
            )
            // Shows the raw level over 10 with no clamping in the text. Only the accent colour
            // clamps it, through `bowelPainColor`.
            BowelMetric(
                label = stringResource(R.string.wellness_pain_short),
                value = "${data?.painLevel ?: 0}/10",
                accent = bowelPainColor(data?.painLevel ?: 0),
                modifier = Modifier.weight(1f),
            )
        }

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Compares the untranslated status strings from `bowelOverallStatus`: "Normal" is
            // green, "High" is orange, and anything else (that is, "Severe") is red. Translation
            // happens only at the label below.
            Icon(
                imageVector = Icons.Default.VerifiedUser,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (status == "Normal") BowelPagePositive else if (status == "High") BowelPageOrange else Color(0xFFE64D38),
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.wellness_status_label),
                color = BowelPageMuted,
                fontSize = 12.sp,
            )
            Spacer(modifier = Modifier.weight(1f))
            // Uses the same three-way colour rule as the icon, so the icon and the label always
            // match.
            Text(
                text = localizeBowelOverallStatus(status),
                color = if (status == "Normal") BowelPagePositive else if (status == "High") BowelPageOrange else Color(0xFFE64D38),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = stringResource(R.string.wellness_notes),
                color = BowelPageMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
            )
            // The colour is based on the untrimmed notes, and the text on the trimmed fallback.
            // Blank notes show the no-notes string in the muted colour.
            Text(
                text = fallbackNotes,
                color = if (data?.notes.isNullOrBlank()) BowelPageMuted else BowelPageInk,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Label and value stacked and centred. The value is one bold ellipsized line in the given accent
 * colour.
 */
@Composable
private fun BowelMetric(label: String, value: String, accent: Color, modifier: Modifier = Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Text(label, color = BowelPageMuted, fontSize = 10.sp)
        Text(
            value,
            color = accent,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Full-width tappable row. The whole row, padding included, calls `onClick`.
 */
@Composable
internal fun BowelLogNewButton(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF2F5FF))
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(BowelPagePrimary, RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Default.Add, contentDescription = null, tint = Color.White)
        }
        Spacer(modifier = Modifier.width(14.dp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = stringResource(R.string.wellness_action_log_stool),
                color = BowelPagePrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = stringResource(R.string.wellness_bowel_cta_subtitle),
                color = BowelPageMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        Spacer(modifier = Modifier.weight(1f))
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = null,
            tint = BowelPagePrimary,
        )
    }
}

/**
 * Returns null for an empty list. For example, ["a", "b", "a"] gives "a". Among ties,
 * `maxByOrNull` picks the first maximal entry in the count map's iteration order.
 */
internal fun List<String>.mostCommon(): String? {
    return groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
}

/**
 * Splits on underscores and spaces and capitalizes each word's first letter. For example,
 * "dark_brown" becomes "Dark Brown".
 */
private fun String.toBowelDisplayName(): String {
    return replace('_', ' ').split(' ').joinToString(" ") { word -> word.replaceFirstChar { it.uppercase() } }
}

/**
 * The score is pain plus 4 for "high" urgency or 2 for "medium", matched case-insensitively. Other
 * keys add nothing. For example, pain 3 with high urgency scores 7, which is "High"; pain 5 with
 * low urgency scores 5, which is "Normal".
 */
internal fun bowelOverallStatus(pain: Int, urgencyKey: String?): String {
    var score = pain
    when (urgencyKey?.lowercase(Locale.US)) {
        "high" -> score += 4
        "medium" -> score += 2
    }
    // Clamping moves negative scores into "Normal" and totals above 10 into "Severe". Because the
    // thresholds are 5 and 7, clamping never changes which band a score lands in. For example,
    // pain 9 with high urgency scores 13, which is clamped to 10 and is "Severe".
    score = score.coerceIn(0, 10)
    return when {
        score <= 5 -> "Normal"
        score <= 7 -> "High"
        else -> "Severe"
    }
}

/**
 * Keys are matched case-insensitively, so "Brown" and "BROWN" give the same colour. A null or
 * unknown key falls back to the page orange.
 */
private fun bowelColor(key: String?): Color {
    return when (key?.lowercase(Locale.US)) {
        "brown" -> Color(red = 0.55f, green = 0.38f, blue = 0.22f)
        "dark_brown" -> Color(red = 0.38f, green = 0.26f, blue = 0.16f)
        "yellow" -> Color(red = 0.72f, green = 0.55f, blue = 0.08f)
        "green" -> Color(red = 0.25f, green = 0.62f, blue = 0.35f)
        "black" -> Color(red = 0.12f, green = 0.12f, blue = 0.14f)
        "red" -> Color(red = 0.82f, green = 0.22f, blue = 0.25f)
        "pale" -> Color(red = 0.82f, green = 0.78f, blue = 0.68f)
        else -> BowelPageOrange
    }
}

/**
 * Keys are matched case-insensitively. A null or unknown urgency gives the muted grey.
 */
private fun bowelUrgencyColor(key: String?): Color {
    return when (key?.lowercase(Locale.US)) {
        "low" -> Color(red = 0.2f, green = 0.62f, blue = 0.42f)
        "high" -> Color(red = 0.9f, green = 0.3f, blue = 0.22f)
        "medium" -> Color(red = 0.92f, green = 0.58f, blue = 0.12f)
        else -> BowelPageMuted
    }
}

/**
 * Interpolates linearly from green at level 0, (0.12, 0.68, 0.38), to red at level 10, (0.88,
 * 0.20, 0.20). Level 5 gives (0.50, 0.44, 0.29). Levels outside 0 to 10 are clamped first.
 */
private fun bowelPainColor(level: Int): Color {
    val bounded = level.coerceIn(0, 10) / 10f
    return Color(
        red = 0.12f + 0.76f * bounded,
        green = 0.68f - 0.48f * bounded,
        blue = 0.38f - 0.18f * bounded,
    )
}
