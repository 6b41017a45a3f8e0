/*
 * Shows a scrollable history of the user's exercise logs for a chosen period, with totals, and
 * lets the user create or edit an entry in a bottom sheet. ActivityLogsScreen holds all state: the
 * time filter and custom dates feed activityActiveDateRange, and that range drives a
 * LaunchedEffect that fetches up to 100 logs from HealthRepository. The fetch reruns whenever the
 * filter, the custom dates or refreshKey change. A successful save in EnterExerciseSheet bumps
 * refreshKey. The private composables below only render values and report taps through callbacks,
 * and the date helpers normalise dates to local-day boundaries.
 */
package com.zenladex.ddot

import android.app.DatePickerDialog
import android.content.Context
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.DirectionsRun
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.ExerciseLogRecord
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/**
 * Page palette shared by every composable in this file; the tiles, chips and cards reuse these
 * instead of theme colours.
 */
private val ActivityPageSurface = Color(0xFFF2F5FA)
private val ActivityPageInk = Color(0xFF1A1C24)
private val ActivityPageMuted = Color(0xFF737A8A)
private val ActivityPageAccent = Color(0xFF337AE6)

private val ActivityPageOrange = Color(0xFFEA850F)
private val ActivityPageBorder = Color.Black.copy(alpha = 0.06f)
private val ActivityPagePickerBg = Color(0xFFEDF0F5)

@Composable
fun ActivityLogsScreen(
    navController: NavHostController,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Keyed on context so the repository lookup runs once per context rather than on every
    // recomposition.
    val repository = remember(context) { HealthRepository.get(context) }
    var logs by remember { mutableStateOf(emptyList<ExerciseLogRecord>()) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // The screen opens on the 14-day filter, so customFrom and customTo only matter once the user
    // switches to Custom.
    var timeFilter by remember { mutableStateOf(ActivityLogsTimeFilter.Days14) }
    // Seeds the custom range as 14 days back to now, so switching to Custom first shows a span
    // close to the default one.
    var customFrom by remember {
        mutableStateOf(
            Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -14) }.time
        )
    }
    var customTo by remember { mutableStateOf(Date()) }
    var editingLog by remember { mutableStateOf<ExerciseLogRecord?>(null) }
    var showCreateSheet by remember { mutableStateOf(false) }
    // Extra effect key with no meaning of its own; incrementing it forces a reload with unchanged
    // filters after a save.
    var refreshKey by remember { mutableIntStateOf(0) }

    // The rolling ranges are measured from the moment this runs, and the block reruns only when a
    // key changes. A screen left open past midnight keeps the previous day's window until the
    // filter, the dates or the screen change.
    val activeRange = remember(timeFilter, customFrom, customTo) {
        activityActiveDateRange(timeFilter, customFrom, customTo)
    }

    // The Dates are keyed by their millisecond values. When any key changes, the running fetch is
    // cancelled and a new one reads the activeRange from the same recomposition.
    LaunchedEffect(refreshKey, timeFilter, customFrom.time, customTo.time) {
        isLoading = true
        errorMessage = null
        // runCatching also catches CancellationException, so onFailure rethrows it. Without that,
        // a fetch cancelled by a filter change would show as an error and overwrite the newer
        // state.
        runCatching {
            repository.getExerciseLogs(
                from = activeRange.from,
                to = activeRange.to,
                limit = 100
            )
        }.onSuccess { loaded ->
            logs = loaded.sortedByDescending { AppDateTime.parseApiUtc(it.loggedAt)?.time ?: Long.MIN_VALUE }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            // A failed load clears old results, so the error text is never shown next to logs from
            // an earlier range.
            logs = emptyList()
            errorMessage = error.message ?: "Unable to load activity logs."
        }
        // Skipped when cancellation is rethrown; the replacing effect sets isLoading to true again
        // in any case.
        isLoading = false
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            DetailScreenTopAppBar(
                title = "Activity",
                onBack = { navController.popBackStack() },
                titleContentColor = ActivityPageInk
            )
        },
        containerColor = ActivityPageSurface
    ) { innerPadding ->
        if (isLoading) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = ActivityPageAccent)
            }
            // While loading, nothing else is drawn, including the filter bar, so filters can't be
            // changed mid-fetch.
            return@Scaffold
        }

        // Computed again only when a new logs list is assigned, not on unrelated recompositions
        // such as opening the sheet.
        val stats = remember(logs) { ActivityLogStats.from(logs) }

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentPadding = PaddingValues(top = 16.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                Text(
                    text = activityPeriodSubtitle(timeFilter, activeRange.from, activeRange.to),
                    color = ActivityPageMuted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(horizontal = 18.dp)
                )
            }

            item {
                ActivityFilterBar(
                    filter = timeFilter,
                    customFrom = customFrom,
                    customTo = customTo,
                    onSelect = { timeFilter = it },
                    onEditCustom = {
                        // Pick the start date first, then the end date.
                        showActivityDatePicker(context, customFrom) { pickedFrom ->
                            customFrom = pickedFrom
                            // The end picker opens only after a start date is chosen, and each
                            // assignment is a separate key change, so the logs reload once after
                            // each pick. Cancelling the second dialog keeps the new start with the
                            // old end, and a reversed pair is put in order later with minOf and
                            // maxOf.
                            showActivityDatePicker(context, customTo) { customTo = it }
                        }
                    }
                )
            }

            // Shown above the stats. Because a failure also empties logs, the empty-list message
            // appears below it as well.
            errorMessage?.let { message ->
                item {
                    Text(
                        text = message,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(horizontal = 18.dp)
                    )
                }
            }

            item { ActivityStatsRow(stats = stats) }

            if (logs.isEmpty()) {
                item {
                    Text(
                        text = "No workouts yet — log your first session to start earning XP.",
                        color = ActivityPageMuted,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(horizontal = 18.dp)
                    )
                }
            } else {
                // Record ids are the LazyColumn keys, so they must be unique within the list or
                // Compose rejects the layout.
                items(logs, key = { it.id }) { record ->
                    ActivityLogEntryCard(
                        record = record,
                        onEdit = { editingLog = record }
                    )
                }
            }

            item {
                ActivityLogNewButton(onClick = { showCreateSheet = true })
            }

            item { Spacer(modifier = Modifier.height(12.dp)) }
        }
    }

    // One sheet serves both modes. editingLog is passed as existingLog and is null for a new
    // entry. Every dismiss path clears both flags, so the next open starts clean.
    if (showCreateSheet || editingLog != null) {
        // Opens straight to full height with no half-expanded stop.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = {
                showCreateSheet = false
                editingLog = null
            },
            sheetState = sheetState,
            containerColor = Color.White
        ) {
            EnterExerciseSheet(
                onDismiss = {
                    showCreateSheet = false
                    editingLog = null
                },
                onSaved = { refreshKey++ },
                showCollapseHomeButton = true,
                modifier = Modifier.fillMaxWidth(),
                existingLog = editingLog
            )
        }
    }
}

/**
 * Turns the filter into an inclusive local-time range from the start of the first day to 23:59:59
 * of the last day. For example, at 10 Mar 14:30 the 14-day filter gives 25 Feb 00:00:00 to 10 Mar
 * 23:59:59. That is today plus 13 earlier days; the 30-day filter goes back 29 days.
 */
private fun activityActiveDateRange(
    filter: ActivityLogsTimeFilter,
    customFrom: Date,
    customTo: Date
): ActivityDateRange {
    // This Calendar is only scratch space for startOfDay, which overwrites its time on every call.
    // Each end bound is built on a fresh instance.
    val cal = Calendar.getInstance()
    val today = Date()
    return when (filter) {
        ActivityLogsTimeFilter.Days14 -> {
            val todayStart = startOfDay(cal, today)
            val to = Calendar.getInstance().apply {
                time = todayStart
                add(Calendar.DAY_OF_YEAR, 1)
                add(Calendar.SECOND, -1)
            }.time
            val from = Calendar.getInstance().apply {
                time = todayStart
                add(Calendar.DAY_OF_YEAR, -13)
            }.time
            ActivityDateRange(from, to)
        }
        ActivityLogsTimeFilter.Days30 -> {
            val todayStart = startOfDay(cal, today)
            val to = Calendar.getInstance().apply {
                time = todayStart
                add(Calendar.DAY_OF_YEAR, 1)
                add(Calendar.SECOND, -1)
            }.time
            val from = Calendar.getInstance().apply {
                time = todayStart
                add(Calendar.DAY_OF_YEAR, -29)
            }.time
            ActivityDateRange(from, to)
        }
        ActivityLogsTimeFilter.Custom -> {
            // Ordering with minOf and maxOf makes a reversed custom pick still give a valid range.
            // For example, from 20 Mar and to 5 Mar yields 5 Mar 00:00:00 to 20 Mar 23:59:59.
            val from = startOfDay(cal, minOf(customFrom, customTo))
            val toStart = startOfDay(cal, maxOf(customFrom, customTo))
            val to = Calendar.getInstance().apply {
                time = toStart
                add(Calendar.DAY_OF_YEAR, 1)
                add(Calendar.SECOND, -1)
            }.time
            ActivityDateRange(from, to)
        }
    }
}

/**
 * Mutates the passed Calendar and returns a new Date at local midnight of the given day, in the
 * default time zone. Callers must not rely on cal's earlier state.
 */
private fun startOfDay(cal: Calendar, date: Date): Date {
    cal.time = date
    cal.set(Calendar.HOUR_OF_DAY, 0)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    return cal.time
}

/**
 * Receives the range that has already been normalised, so custom dates are shown in order and the
 * end shows the last included day. Locale.US keeps month abbreviations in English whatever the
 * device language.
 */
private fun activityPeriodSubtitle(
    filter: ActivityLogsTimeFilter,
    from: Date,
    to: Date
): String {
    val format = SimpleDateFormat("d MMM yyyy", Locale.US)
    return when (filter) {
        ActivityLogsTimeFilter.Days14 ->
            "Last 14 days · ${format.format(from)} – ${format.format(to)}"
        ActivityLogsTimeFilter.Days30 ->
            "Last 30 days · ${format.format(from)} – ${format.format(to)}"
        ActivityLogsTimeFilter.Custom ->
            "Custom · ${format.format(from)} – ${format.format(to)}"
    }
}

/**
 * Segmented control with one equal-width pill per enum entry, in declaration order. The selected
 * pill gets a white background and bold text. The custom-date row appears only for Custom, and
 * tapping it hands control to onEditCustom.
 */
@Composable
private fun ActivityFilterBar(
    filter: ActivityLogsTimeFilter,
    customFrom: Date,
    customTo: Date,
    onSelect: (ActivityLogsTimeFilter) -> Unit,
    onEditCustom: () -> Unit
) {
    Column(
        modifier = Modifier.padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(ActivityPagePickerBg, RoundedCornerShape(50))
                .padding(3.dp)
        ) {
            ActivityLogsTimeFilter.entries.forEach { option ->
                val selected = filter == option
                Text(
                    text = option.label,
                    modifier = Modifier
                        .weight(1f)
                        .background(
                            if (selected) Color.White else Color.Transparent,
                            RoundedCornerShape(50)
                        )
                        .clickable { onSelect(option) }
                        .padding(vertical = 9.dp),
                    color = if (selected) ActivityPageInk else ActivityPageMuted,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    textAlign = TextAlign.Center
                )
            }
        }

        if (filter == ActivityLogsTimeFilter.Custom) {
            // Remembered so the formatter survives recomposition while the Custom row stays
            // visible.
            val format = remember { SimpleDateFormat("d MMM yyyy", Locale.US) }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(14.dp))
                    .clickable(onClick = onEditCustom)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.CalendarMonth,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = ActivityPageAccent
                )
                Spacer(modifier = Modifier.width(10.dp))
                // Uses the same min and max ordering as activityActiveDateRange, so the row always
                // matches the range actually fetched.
                Text(
                    text = "${format.format(minOf(customFrom, customTo))} – ${format.format(maxOf(customFrom, customTo))}",
                    modifier = Modifier.weight(1f),
                    color = ActivityPageInk,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = "Edit",
                    color = ActivityPageAccent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * Each count of zero shows as a dash instead of "0". The workout label is singular only for
 * exactly 1, so 0 reads "— workouts" and 1 reads "1 workout".
 */
@Composable
private fun ActivityStatsRow(stats: ActivityLogStats) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        ActivityStatTile(
            icon = Icons.Default.Bolt,
            iconColor = Color(0xFFF2A626),
            value = if (stats.workoutCount > 0) stats.workoutCount.toString() else "—",
            label = if (stats.workoutCount == 1) "workout" else "workouts",
            modifier = Modifier.weight(1f)
        )
        ActivityStatTile(
            icon = Icons.Default.AccessTime,
            iconColor = ActivityPageAccent,
            value = if (stats.totalMinutes > 0) stats.totalMinutes.toString() else "—",
            label = "min",
            modifier = Modifier.weight(1f)
        )
        ActivityStatTile(
            icon = Icons.Default.LocalFireDepartment,
            iconColor = Color(0xFFEB6633),
            value = if (stats.totalCalories > 0) stats.totalCalories.toString() else "—",
            label = "cal burn",
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * The caller's modifier comes first in the chain, so the weight(1f) from ActivityStatsRow gives
 * the three tiles equal widths.
 */
@Composable
private fun ActivityStatTile(
    icon: ImageVector,
    iconColor: Color,
    value: String,
    label: String,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .background(Color.White, RoundedCornerShape(16.dp))
            .border(1.dp, ActivityPageBorder, RoundedCornerShape(16.dp))
            .padding(vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = iconColor
        )
        Text(
            text = value,
            color = ActivityPageInk,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = label,
            color = ActivityPageMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * One card per log. loggedAt is parsed as a UTC API timestamp and then shown by SimpleDateFormat
 * in the device's default time zone. A timestamp that fails to parse shows as a dash.
 */
@Composable
private fun ActivityLogEntryCard(
    record: ExerciseLogRecord,
    onEdit: () -> Unit
) {
    val loggedAt = AppDateTime.parseApiUtc(record.loggedAt)
    val dateLabel = loggedAt?.let {
        SimpleDateFormat("d MMM yyyy, h:mm a", Locale.US).format(it)
    } ?: "—"
    val calories = record.caloriesBurned

    // The first padding is the outer margin and the second is the inner spacing. Swapping their
    // order around background would paint white into the page margin.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
            .background(Color.White, RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(Color(0xFFF5F7FA), RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.DirectionsRun,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = ActivityPageOrange
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = displayExerciseTypeName(record.exerciseType),
                    color = ActivityPageInk,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = dateLabel,
                    color = ActivityPageMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                Text(
                    text = "${record.durationMinutes} min",
                    color = ActivityPageInk,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                // caloriesBurned is nullable. Zero, negative and null values are all hidden, both
                // here and in the Burned chip below.
                if (calories != null && calories > 0) {
                    Text(
                        text = "$calories cal",
                        color = ActivityPageOrange,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            Spacer(modifier = Modifier.width(8.dp))
            // The pencil box is the only edit entry point; it reports the tap through onEdit,
            // which stores this record as editingLog.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(Color(0xFFFFF7E6), RoundedCornerShape(10.dp))
                    .clickable(onClick = onEdit),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Edit,
                    contentDescription = "Edit workout",
                    modifier = Modifier.size(16.dp),
                    tint = ActivityPageOrange
                )
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            ActivityDetailChip(
                title = "Felt",
                value = displayExerciseFeeling(record.howYouFelt)
            )
            if (calories != null && calories > 0) {
                ActivityDetailChip(
                    title = "Burned",
                    value = "$calories cal"
                )
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = "Notes",
                color = ActivityPageMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
            // A null or whitespace-only note becomes the placeholder. The colour test compares
            // against that same string, so a note whose text is exactly "No notes added" is also
            // drawn muted.
            val notesText = record.notes?.trim().orEmpty().ifBlank { "No notes added" }
            Text(
                text = notesText,
                color = if (notesText != "No notes added") ActivityPageInk else ActivityPageMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * Small two-line label and value pill used for the Felt and Burned details.
 */
@Composable
private fun ActivityDetailChip(title: String, value: String) {
    Column(
        modifier = Modifier
            .background(Color(0xFFF5F7FA), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            text = title,
            color = ActivityPageMuted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium
        )
        Text(
            text = value,
            color = ActivityPageInk,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Because clickable comes after the outer padding and background, the tap and ripple cover only
 * the white card and not the 18.dp margin.
 */
@Composable
private fun ActivityLogNewButton(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
            .background(Color.White, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(ActivityPageAccent, RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(imageVector = Icons.Default.Add, contentDescription = null, tint = Color.White)
        }
        Spacer(modifier = Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = "Log workout",
                color = ActivityPageAccent,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Record a new exercise session",
                color = ActivityPageMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = null,
            tint = ActivityPageAccent.copy(alpha = 0.85f)
        )
    }
}

/**
 * Opens the platform date dialog preset to current and reports the chosen day at local midnight.
 * Cancelling the dialog never calls onSelected. Month values are zero-based in both the dialog and
 * Calendar, so they pass through unchanged.
 */
private fun showActivityDatePicker(
    context: Context,
    current: Date,
    onSelected: (Date) -> Unit
) {
    // Read only to preset the dialog's year, month and day; the time of day in current is ignored.
    val cal = Calendar.getInstance().apply { time = current }
    DatePickerDialog(
        context,
        { _, year, month, day ->
            val picked = Calendar.getInstance()
            picked.set(Calendar.YEAR, year)
            picked.set(Calendar.MONTH, month)
            picked.set(Calendar.DAY_OF_MONTH, day)
            picked.set(Calendar.HOUR_OF_DAY, 0)
            picked.set(Calendar.MINUTE, 0)
            picked.set(Calendar.SECOND, 0)
            picked.set(Calendar.MILLISECOND, 0)
            onSelected(picked.time)
        },
        cal.get(Calendar.YEAR),
        cal.get(Calendar.MONTH),
        cal.get(Calendar.DAY_OF_MONTH)
    ).show()
}

// Maps a raw feeling code to a readable label; unknown codes are title-cased.
private fun displayExerciseFeeling(raw: String): String {
    // Matching on the upper-cased code makes "good", "Good" and "GOOD" all give "Good". Both "OK"
    // and "OKAY" give "Okay".
    when (raw.uppercase(Locale.US)) {
        "OK" -> return "Okay"
        "GOOD" -> return "Good"
        "OKAY" -> return "Okay"
        "TIRED" -> return "Tired"
        "ENERGETIC" -> return "Energetic"
    }
    // Fallback for other codes. For example, "VERY_TIRED" becomes "very tired" and then "Very
    // tired". Only the first character is capitalised, and an empty string comes back empty.
    return raw.replace('_', ' ').lowercase(Locale.US).replaceFirstChar {
        if (it.isLowerCase()) it.titlecase(Locale.US) else it.toString()
    }
}
