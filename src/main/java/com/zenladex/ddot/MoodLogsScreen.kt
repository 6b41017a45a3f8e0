/*
 * Loads up to 100 mood wellness records from HealthRepository, sorts them newest first and shows
 * them as a scrolling page: a header, a latest check-in card, an averages card, one card per
 * record, and a button to log a new mood. MoodLogsScreen holds all mutable state; the other
 * composables only render the values they are given. Page-level numbers come from
 * MoodDetailStats.from(records), and per-record display values come from toMoodDashboardState.
 * Tapping edit on a card or the new-log button opens a bottom sheet. A successful save increments
 * refreshKey, which restarts the LaunchedEffect and reloads the list.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Mood
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.WellnessRecord
import java.util.Calendar
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceAtLeast

/**
 * Colours private to this file and shared by every composable below, so changing one restyles the
 * header, cards, chips and button together.
 */
private val MoodPageSurface = Color(0xFFF2F5FA)
private val MoodPageInk = Color(0xFF1A1C24)
private val MoodPageMuted = Color(0xFF737A8A)
private val MoodPagePrimary = Color(0xFF096AA3)
private val MoodPageTile = Color(0xFFFFFAF0)
private val MoodPageBorder = Color.Black.copy(alpha = 0.060f)
private val MoodPageMood = Color(0xFF38947A)
private val MoodPageStress = Color(0xFFE68438)
private val MoodPageEnergy = Color(0xFFF2B82E)
private val MoodPageWarning = Color(0xFFEB6138)

/**
 * Owns the screen state: the loaded records, loading and error flags, the record to prefill the
 * sheet with, sheet visibility and a reload counter. While loading, a spinner replaces the list.
 * Otherwise the list shows data when records exist, or the error or empty state when they don't.
 */
@Composable
fun MoodLogsScreen(
    navController: NavHostController,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on the context so the repository lookup runs once per context rather than on every
    // recomposition.
    val repository = remember(context) { HealthRepository.get(context) }
    var records by remember { mutableStateOf<List<WellnessRecord>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var prefillRecord by remember { mutableStateOf<WellnessRecord?>(null) }
    var showCreateSheet by remember { mutableStateOf(false) }
    // The LaunchedEffect below is keyed only on this counter, so each increment from onSaved
    // restarts the load.
    var refreshKey by remember { mutableIntStateOf(0) }

    // Each run shows the spinner, clears any old error and fetches at most 100 records. On success
    // they are sorted by recordedAt descending, so firstOrNull further down is the newest record.
    LaunchedEffect(refreshKey) {
        isLoading = true
        errorMessage = null
        runCatching { repository.listMoodWellness(100) }
            .onSuccess { records = it.sortedByDescending(WellnessRecord::recordedAt) }
            .onFailure {
                // runCatching also catches CancellationException. Rethrowing it lets the coroutine
                // stop when refreshKey changes or the screen leaves composition, instead of
                // treating the cancellation as a load error and writing stale state.
                if (it is CancellationException) throw it
                // On failure the list is emptied, so the page shows the error message rather
                // than data from an earlier load.
                records = emptyList()
                // Exceptions without a message fall back to a localized generic load-error string.
                errorMessage = it.message ?: context.getString(R.string.wellness_mood_error_load)
            }
        // Reached after both success and handled failure; a rethrown cancellation skips it, and
        // the next effect run sets loading again anyway.
        isLoading = false
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            DetailScreenTopAppBar(
                title = stringResource(R.string.wellness_mood_title),
                onBack = { navController.popBackStack() },
                titleContentColor = MoodPageInk,
            )
        },
        containerColor = MoodPageSurface,
    ) { innerPadding ->
        if (isLoading) {
            // The spinner fills the whole content area, so neither the header nor the new-log
            // button is reachable while a load runs.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = MoodPagePrimary)
            }
        } else {
            // Recomputed only when the records list instance changes, which happens on each load.
            val stats = remember(records) { MoodDetailStats.from(records) }
            // Because of the descending sort, this is the most recent record, or null when the
            // list is empty.
            val latest = records.firstOrNull()
            // Unlike the per-entry cards, the latest state is built with the 24-hour count passed
            // in. It is remembered on both the record and that count.
            val latestState = remember(latest, stats.last24Hours) {
                latest?.toMoodDashboardState(stats.last24Hours)
            }

            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentPadding = PaddingValues(top = 16.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The header is always the first item, including in the error and empty cases.
                item {
                    MoodPageHeader(
                        recordCount = records.size,
                        last24Hours = stats.last24Hours,
                        statusTitle = latestState?.statusTitle,
                    )
                }
                // latestState is null exactly when latest is null, so this branch runs whenever at
                // least one record loaded.
                if (latest != null && latestState != null) {
                    item {
                        MoodLatestCheckInCard(
                            record = latest,
                            state = latestState,
                        )
                    }
                    item {
                        MoodAveragesCard(stats = stats)
                    }
                    // Keying by id ties each card to its record across reloads. Compose requires
                    // these keys to be unique within the list.
                    items(records, key = { it.id }) { record ->
                        MoodLogEntryCard(
                            record = record,
                            onEdit = {
                                prefillRecord = record
                                showCreateSheet = true
                            },
                        )
                    }
                } else {
                    // Because a failed load empties the records, an error always lands in this
                    // branch; the empty state shows only when the load succeeded with no records.
                    item {
                        val error = errorMessage
                        if (error != null) {
                            Text(
                                error,
                                color = MoodPageWarning,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                                modifier = Modifier.padding(horizontal = 18.dp, vertical = 36.dp),
                            )
                        } else {
                            MoodEmptyState()
                        }
                    }
                }
                // Always the last item. Clearing prefillRecord first makes the sheet open blank
                // even if an earlier edit was interrupted.
                item {
                    MoodLogNewButton(
                        onClick = {
                            prefillRecord = null
                            showCreateSheet = true
                        },
                    )
                }
            }
        }
    }

    // Either flag opens the sheet. Both dismiss paths clear both flags, because clearing only one
    // would leave the sheet open.
    if (showCreateSheet || prefillRecord != null) {
        // Skipping the partially expanded state makes the sheet open fully, not at half height.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = {
                showCreateSheet = false
                prefillRecord = null
            },
            sheetState = sheetState,
            containerColor = Color.White,
        ) {
            // onSaved only triggers a reload. Closing the sheet happens solely through onDismiss,
            // which the sheet decides when to call.
            EnterMoodWellnessSheet(
                onDismiss = {
                    showCreateSheet = false
                    prefillRecord = null
                },
                onSaved = { refreshKey += 1 },
                true,
                modifier = Modifier.fillMaxWidth(),
                prefillRecord = prefillRecord,
            )
        }
    }
}

/**
 * Shows the title, a subtitle from localizeWellnessLogCountSubtitle built from the total count and
 * the last-24-hours count, and an optional status chip. A decorative image sits on the right.
 */
@Composable
internal fun MoodPageHeader(
    recordCount: Int,
    last24Hours: Int,
    statusTitle: String?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    stringResource(R.string.wellness_mood_title),
                    color = MoodPageInk,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    localizeWellnessLogCountSubtitle(
                        total = recordCount,
                        count = last24Hours,
                        emptyRes = R.string.wellness_mood_empty_title,
                    ),
                    color = MoodPageMuted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            // The chip needs both a non-blank status and at least one record. On the empty or
            // error page, statusTitle is null anyway because there is no latest record.
            if (!statusTitle.isNullOrBlank() && recordCount > 0) {
                // The warning check compares against the untranslated status string before it is
                // localized, so it depends on toMoodDashboardState returning exactly this text.
                val warning = statusTitle == "Needs care"
                Text(
                    localizeWellnessStatusChip(statusTitle),
                    color = MoodPageInk,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(
                            Color(if (warning) 0xFFFFF0E6 else 0xFFF0FAF2),
                            RoundedCornerShape(50),
                        )
                        .padding(horizontal = 9.dp, vertical = 5.dp),
                )
            }
        }
        // The image has a null contentDescription, so accessibility services treat it as
        // decoration.
        Image(
            painter = painterResource(R.drawable.mood_model),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .width(84.dp)
                .height(92.dp),
        )
    }
}

/**
 * Draws four ring chips for mood, stress, energy and cravings from the precomputed dashboard
 * state. A day-and-time line follows when a time is known.
 */
@Composable
internal fun MoodLatestCheckInCard(
    record: WellnessRecord,
    state: MoodDashboardState,
) {
    val dayLabel = moodDayLabel(record.recordedAt)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
            .background(MoodPageTile, RectangleShape)
            .border(1.dp, MoodPageBorder, RectangleShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            stringResource(R.string.wellness_section_latest_checkin),
            color = MoodPageInk,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The mood ring is either full or empty depending on hasRecentLog. The centre text
            // prefers moodKey and falls back to moodName, both run through localizeMoodToken.
            MoodPieChip(
                title = stringResource(R.string.wellness_mood_pie_mood),
                progress = if (state.hasRecentLog) 1f else 0f,
                centerText = state.moodKey?.let { localizeMoodToken(it) }
                    ?: localizeMoodToken(state.moodName),
                accent = MoodPageMood,
                isWarning = state.statusTitle == "Needs care",
                modifier = Modifier.weight(1f),
            )
            // The stress level maps to a fraction of 10, clamped to [0, 1]. For example, 7 gives
            // 0.7 and turns on the warning colour, 12 gives 1, and null gives an empty ring with a
            // dash.
            MoodPieChip(
                title = stringResource(R.string.wellness_mood_pie_stress),
                progress = min(max((state.stressLevel ?: 0) / 10f, 0f), 1f),
                centerText = state.stressLevel?.let { "$it/10" } ?: "—",
                accent = MoodPageStress,
                isWarning = (state.stressLevel ?: 0) >= 7,
                modifier = Modifier.weight(1f),
            )
            // Missing energy counts as 10 only for the warning check, so an absent value is not
            // flagged. For example, energy 3 gives a 0.3 ring in the warning colour.
            MoodPieChip(
                title = stringResource(R.string.wellness_mood_pie_energy),
                progress = min(max((state.energyLevel ?: 0) / 10f, 0f), 1f),
                centerText = state.energyLevel?.let { "$it/10" } ?: "—",
                accent = MoodPageEnergy,
                isWarning = (state.energyLevel ?: 10) <= 3,
                modifier = Modifier.weight(1f),
            )
            // Without cravings, the ring still shows a 0.15 stub instead of disappearing. A "None"
            // value in any letter case is swapped for the localized none string.
            MoodPieChip(
                title = stringResource(R.string.wellness_mood_pie_cravings),
                progress = if (state.hasCravings) 1f else 0.15f,
                centerText = if (state.cravingsText.equals("None", ignoreCase = true)) {
                    stringResource(R.string.wellness_none)
                } else {
                    localizeMoodToken(state.cravingsText)
                },
                accent = MoodPagePrimary,
                isWarning = false,
                modifier = Modifier.weight(1f),
            )
        }
        // The dash is the placeholder for an unknown time, so the line is hidden then. When the
        // day label is blank, only the time is shown.
        if (state.timeText != "—") {
            Text(
                if (dayLabel.isBlank()) state.timeText else "$dayLabel · ${state.timeText}",
                color = MoodPageMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Draws a faint full circle in the accent colour as a track, then a progress arc clockwise from
 * twelve o'clock, with the text centred inside the ring. A warning changes only the arc colour,
 * not the track.
 */
@Composable
private fun MoodPieChip(
    title: String,
    progress: Float,
    centerText: String,
    accent: Color,
    isWarning: Boolean,
    modifier: Modifier = Modifier,
) {
    val ring = if (isWarning) MoodPageWarning else accent
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            modifier = Modifier.size(62.dp),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(modifier = Modifier.size(62.dp)) {
                val stroke = 7.dp.toPx()
                drawArc(
                    color = accent.copy(alpha = 0.15f),
                    startAngle = -90f,
                    sweepAngle = 360f,
                    useCenter = false,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
                // At zero progress the arc is skipped entirely. Progress is not capped here, so
                // callers clamp it to 1.
                if (progress > 0f) {
                    drawArc(
                        color = ring,
                        startAngle = -90f,
                        sweepAngle = 360f * progress.coerceAtLeast(0.001f),
                        useCenter = false,
                        style = Stroke(width = stroke, cap = StrokeCap.Round),
                    )
                }
            }
            // Centre text is limited to one ellipsized line so long mood names cannot push outside
            // the 62dp ring.
            Text(
                centerText,
                color = MoodPageInk,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
        Text(
            title,
            color = MoodPageMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * A two-by-two grid showing the most common mood, average stress, average energy and the count for
 * the last seven days. All values arrive ready-formatted in MoodDetailStats, except the count,
 * which is turned into text here.
 */
@Composable
internal fun MoodAveragesCard(stats: MoodDetailStats) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
            .background(MoodPageTile, RectangleShape)
            .border(1.dp, MoodPageBorder, RectangleShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            stringResource(R.string.wellness_section_averages),
            color = MoodPageInk,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            MoodStatTile(
                icon = Icons.Default.Psychology,
                iconColor = MoodPageMood,
                value = localizeMoodToken(stats.topMoodKey),
                label = stringResource(R.string.wellness_most_common),
                modifier = Modifier.weight(1f),
            )
            MoodStatTile(
                icon = Icons.Default.Favorite,
                iconColor = MoodPageStress,
                value = stats.avgStressText,
                label = stringResource(R.string.wellness_mood_avg_stress),
                modifier = Modifier.weight(1f),
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            MoodStatTile(
                icon = Icons.Default.WbSunny,
                iconColor = MoodPageEnergy,
                value = stats.avgEnergyText,
                label = stringResource(R.string.wellness_mood_avg_energy),
                modifier = Modifier.weight(1f),
            )
            MoodStatTile(
                icon = Icons.Default.CalendarMonth,
                iconColor = MoodPagePrimary,
                value = stats.last7Days.toString(),
                label = stringResource(R.string.wellness_last_7_days),
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * A rounded tile with an icon, a one-line value that is ellipsized if too long, and a label. The
 * icon is decorative, with no content description.
 */
@Composable
private fun MoodStatTile(
    icon: ImageVector,
    iconColor: Color,
    value: String,
    label: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .background(MoodPageTile, RoundedCornerShape(14.dp))
            .border(1.dp, MoodPageBorder, RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(icon, contentDescription = null, tint = iconColor, modifier = Modifier.size(16.dp))
        Text(
            value,
            color = MoodPageInk,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            label,
            color = MoodPageMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Shown only when a load succeeded with no records; a failed load shows the error text instead.
 */
@Composable
internal fun MoodEmptyState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(Icons.Default.Mood, contentDescription = null, tint = MoodPageMuted, modifier = Modifier.size(40.dp))
        Text(
            stringResource(R.string.wellness_mood_empty_title),
            color = MoodPageInk,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            stringResource(R.string.wellness_mood_empty_body),
            color = MoodPageMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * One card per record, with state computed by toMoodDashboardState without a 24-hour count and
 * remembered per record. It shows the day, time, status chip, an edit button and four text chips.
 * onEdit is how the screen opens the sheet prefilled with this record.
 */
@Composable
internal fun MoodLogEntryCard(
    record: WellnessRecord,
    onEdit: () -> Unit,
) {
    val state = remember(record) { record.toMoodDashboardState() }
    // An unparseable or missing timestamp gives a blank label, which is shown here as a dash.
    val dayLabel = moodDayLabel(record.recordedAt).ifBlank { "—" }
    val warning = state.statusTitle == "Needs care"

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
            .background(MoodPageTile, RectangleShape)
            .border(1.dp, MoodPageBorder, RectangleShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(dayLabel, color = MoodPageInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(
                    state.timeText,
                    color = MoodPageMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Text(
                localizeWellnessStatusChip(state.statusTitle),
                color = MoodPageInk,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .background(
                        Color(if (warning) 0xFFFFF0E6 else 0xFFF0FAF2),
                        RoundedCornerShape(50),
                    )
                    .padding(horizontal = 9.dp, vertical = 5.dp),
            )
            Spacer(Modifier.width(8.dp))
            // clip comes before background and clickable, so both the fill and the touch ripple
            // follow the circle rather than the square bounds.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(50))
                    .background(MoodPagePrimary.copy(alpha = 0.1f))
                    .clickable(onClick = onEdit),
                contentAlignment = Alignment.Center,
            ) {
                // The only icon on the page with a content description, since it is the card's
                // sole control. It reuses the log-mood action string.
                Icon(
                    Icons.Default.Edit,
                    contentDescription = stringResource(R.string.wellness_action_log_mood),
                    tint = MoodPagePrimary,
                    modifier = Modifier.size(15.dp),
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The same values as the latest card's rings, but shown as plain text with no progress
            // or warning colouring.
            MoodMetricChip(
                title = stringResource(R.string.wellness_mood_pie_mood),
                value = state.moodKey?.let { localizeMoodToken(it) } ?: localizeMoodToken(state.moodName),
                accent = MoodPageMood,
                modifier = Modifier.weight(1f),
            )
            MoodMetricChip(
                title = stringResource(R.string.wellness_mood_pie_stress),
                value = state.stressLevel?.let { "$it/10" } ?: "—",
                accent = MoodPageStress,
                modifier = Modifier.weight(1f),
            )
            MoodMetricChip(
                title = stringResource(R.string.wellness_mood_pie_energy),
                value = state.energyLevel?.let { "$it/10" } ?: "—",
                accent = MoodPageEnergy,
                modifier = Modifier.weight(1f),
            )
            MoodMetricChip(
                title = stringResource(R.string.wellness_mood_pie_cravings),
                value = if (state.cravingsText.equals("None", ignoreCase = true)) {
                    stringResource(R.string.wellness_none)
                } else {
                    localizeMoodToken(state.cravingsText)
                },
                accent = MoodPagePrimary,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * A small rounded tile with a muted title and a one-line value in the accent colour, ellipsized to
 * fit the quarter-width slot.
 */
@Composable
private fun MoodMetricChip(
    title: String,
    value: String,
    accent: Color,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .background(MoodPageTile, RoundedCornerShape(12.dp))
            .border(1.dp, MoodPageBorder, RoundedCornerShape(12.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            title,
            color = MoodPageMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            value,
            color = accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Modifier order matters: the outer padding sits outside the coloured area, clickable comes after
 * background so the whole filled area responds to taps, and the inner padding stays inside the
 * fill.
 */
@Composable
internal fun MoodLogNewButton(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
            .padding(top = 4.dp)
            .background(MoodPagePrimary)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.Add, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
        Text(
            stringResource(R.string.wellness_action_log_mood),
            modifier = Modifier
                .padding(start = 12.dp)
                .weight(1f),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Icon(
            Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = null,
            tint = Color.White.copy(alpha = 0.85f),
            modifier = Modifier.size(16.dp),
        )
    }
}

/**
 * Parses the API timestamp, decides whether it falls on today's date in the device's default
 * calendar, and lets localizeWellnessDayLabel pick between a today label and the formatted date.
 * The date uses the d MMM yyyy pattern with Locale.US, with an empty string passed as the
 * fallback.
 */
@Composable
internal fun moodDayLabel(iso: String?): String {
    // A null or unparseable value returns an empty string. The latest card then drops the day
    // prefix, and entry cards show a dash.
    val recorded = AppDateTime.parseApiUtc(iso) ?: return ""
    val today = Calendar.getInstance()
    val recordedCal = Calendar.getInstance().apply { time = recorded }
    // Year and day-of-year must both match. For example, day 5 of two different years would
    // wrongly count as today if only DAY_OF_YEAR were compared.
    val isToday = today.get(Calendar.YEAR) == recordedCal.get(Calendar.YEAR) &&
        today.get(Calendar.DAY_OF_YEAR) == recordedCal.get(Calendar.DAY_OF_YEAR)
    return localizeWellnessDayLabel(
        today = isToday,
        formattedDate = AppDateTime.formatApiUtc(iso, "d MMM yyyy", "", Locale.US),
    )
}
