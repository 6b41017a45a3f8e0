/*
 * Lists the diet logs of a chosen period and lets the user add or edit meals; the same file also
 * draws the home page's diet summary card. DietLogsScreen holds all state and passes the
 * MutableState holders themselves to DietLogsListContent. Composables here that take a
 * MutableState, such as DietLogsSummary, DietLogsFilters and NewDietLogEntry, therefore read and
 * write the screen's state directly. The calendar and entry cards take plain values and callbacks
 * instead. A change of period or a saved meal restarts a single load effect, which replaces the
 * records and clears the picked day. The private date picker supplies the Custom period's bounds.
 */
package com.zenladex.ddot

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.DietLogRecord
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

private val DietPageSurface = Color(0xFFF2F5FA)
internal val DietPageInk = Color(0xFF1A1C24)
internal val DietPageAccent = Color(0xFFEA850F)
private val DietPageMuted = Color(0xFF737A8A)
/**
 * A 6% black hairline used for the borders of the tiles and calendar cards.
 */
private val DietPageBorder = Color.Black.copy(alpha = 0.06f)
private val DietPagePickerBg = Color(0xFFEDF0F5)

/**
 * Loads the diet logs of the chosen period, newest first, with their totals, a calendar of the
 * days logged (for all meals and per meal type) and the list. Picking a day narrows the list to
 * it. One sheet serves a new meal and an edit; a save bumps refreshKey, which reloads.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DietLogsScreen(
    navController: NavHostController,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on the context, so one repository serves the whole time the screen is shown.
    val repository = remember(context) { HealthRepository.get(context) }
    // Replaced as a whole on each load, sorted newest first; on failure it becomes empty.
    val records = remember { mutableStateOf<List<DietLogRecord>>(emptyList()) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // The screen opens on the 14-day period each time it enters composition.
    val selectedFilter = remember { mutableStateOf(DietLogsTimeFilter.Days14) }
    // The Custom bounds stay null until the user has picked both dates. They may arrive in either
    // order.
    val customFrom = remember { mutableStateOf<Date?>(null) }
    val customTo = remember { mutableStateOf<Date?>(null) }
    val expandedMealType = remember { mutableStateOf<String?>(null) }
    // Narrows the list to one day. Each load resets it to null, so a day from an earlier period
    // never filters a new one.
    val selectedDay = remember { mutableStateOf<Date?>(null) }
    // A non-null record opens the sheet in edit mode. showCreateSheet opens it empty, for a new
    // meal.
    val editingRecord = remember { mutableStateOf<DietLogRecord?>(null) }
    val showCreateSheet = remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(true) }
    // Used only as a key of the load effect. Incrementing it after a save forces a reload even
    // when the period has not changed.
    var refreshKey by remember { mutableIntStateOf(0) }

    // Remembered on the filter and both custom bounds, so the range is rebuilt only when one of
    // them changes. This keeps the load effect, which is keyed on the range, from restarting on
    // unrelated recompositions.
    val range = remember(selectedFilter.value, customFrom.value, customTo.value) {
        dietActiveDateRange(selectedFilter.value, customFrom.value, customTo.value)
    }

    // When refreshKey or the range changes, Compose cancels the running load and starts this block
    // again.
    LaunchedEffect(refreshKey, range) {
        isLoading = true
        errorMessage.value = null
        // Cleared before loading, because the picked day may lie outside the new period.
        selectedDay.value = null
        // The result is sorted by parsed timestamp, newest first. A record whose recordedAt cannot
        // be parsed gets Long.MIN_VALUE, so it always sorts last.
        runCatching { repository.getDietLogsInRange(range.from, range.to, 100) }
            .onSuccess { loaded ->
                records.value = loaded.sortedByDescending { AppDateTime.parseApiUtc(it.recordedAt)?.time ?: Long.MIN_VALUE }
            }
            .onFailure {
                // runCatching would also catch the coroutine's cancellation when the effect
                // restarts or leaves composition. Rethrowing it stops a cancelled load from wiping
                // the list and showing an error.
                if (it is CancellationException) throw it
                records.value = emptyList()
                // Shows the exception's message, or the generic load-error string when the message
                // is null.
                errorMessage.value = it.message ?: context.getString(R.string.diet_error_load)
            }
        // Reached after both success and failure, so the spinner never stays up once a load ends.
        isLoading = false
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            DetailScreenTopAppBar(
                title = stringResource(R.string.add_item_diet_title),
                onBack = { navController.popBackStack() },
                titleContentColor = DietPageInk,
            )
        },
        containerColor = DietPageSurface,
    ) { innerPadding ->
        if (isLoading) {
            // While a load runs, the spinner replaces the whole list, including the filters and
            // totals.
            Box(
                modifier = Modifier.fillMaxSize().padding(innerPadding),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = DietPageAccent)
            }
        } else {
            val day = selectedDay.value
            // With no picked day, every loaded record is shown.
            val displayedRecords = if (day == null) {
                records.value
            } else {
                // With a picked day, a record stays only if its timestamp parses and falls on that
                // day, so records that fail to parse drop out.
                records.value.filter { record -> AppDateTime.parseApiUtc(record.recordedAt)?.let { isSameDay(it, day) } == true }
            }
            // Built from all the period's records, not the displayed ones. Picking a day therefore
            // changes the list but keeps the totals for the whole period.
            val stats = remember(records.value) { DietLogStats.from(records.value) }
            // DietLogsListContent gets both the displayed records and the full list, along with
            // every state holder it may change.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(innerPadding),
                contentPadding = PaddingValues(top = 16.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = DietLogsListContent(
                    displayedRecords, range, selectedFilter, customFrom, customTo, context, errorMessage,
                    stats, records, expandedMealType, selectedDay, editingRecord, showCreateSheet,
                ),
            )
        }
    }

    // Either trigger opens the one sheet, so create and edit share the same code path.
    if (showCreateSheet.value || editingRecord.value != null) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // Built once from the two states that open the sheet. The sheet's own dismiss and the
        // embedded form's dismiss use the same action.
        val dismiss = remember { CloseLogSheetAction(showCreateSheet, editingRecord) }
        ModalBottomSheet(
            onDismissRequest = dismiss,
            sheetState = sheetState,
            containerColor = Color.White,
        ) {
            // A null existingRecord means a new meal. onSaved increments refreshKey, which
            // restarts the load effect so the list picks up the change.
            EnterDietSheet(
                onDismiss = dismiss,
                onSaved = { refreshKey++ },
                embeddedInModal = true,
                modifier = Modifier.fillMaxWidth(),
                existingRecord = editingRecord.value,
            )
        }
    }
}

/** Title, the period shown and the page illustration. */
@Composable
internal fun DietLogsSummary(range: DietDateRange, selectedFilter: MutableState<DietLogsTimeFilter>) {
    // Fixed to US-English month names, e.g. "4 Mar" style, whatever the device language is.
    val format = SimpleDateFormat("d MMM yyyy", Locale.US)
    // Today shows only the start of the range; the other three periods show both ends.
    val period = when (selectedFilter.value) {
        DietLogsTimeFilter.Today -> stringResource(R.string.diet_logs_period_today, format.format(range.from))
        DietLogsTimeFilter.Days14 -> stringResource(R.string.diet_logs_period_14d, format.format(range.from), format.format(range.to))
        DietLogsTimeFilter.Days30 -> stringResource(R.string.diet_logs_period_30d, format.format(range.from), format.format(range.to))
        DietLogsTimeFilter.Custom -> stringResource(R.string.diet_logs_period_custom, format.format(range.from), format.format(range.to))
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.add_item_diet_title), color = DietPageInk, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(period, color = DietPageMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
        // Decorative only, so it has no content description.
        Image(
            painter = painterResource(id = R.drawable.diet_img),
            contentDescription = null,
            modifier = Modifier.size(64.dp),
            contentScale = ContentScale.Fit,
        )
    }
}

/** The period picker; Custom adds a row that picks the first day, then the last. */
@Composable
internal fun DietLogsFilters(
    selectedFilter: MutableState<DietLogsTimeFilter>,
    customFrom: MutableState<Date?>,
    customTo: MutableState<Date?>,
    context: Context,
) {
    Column(modifier = Modifier.padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().background(DietPagePickerBg, RoundedCornerShape(50)).padding(3.dp),
        ) {
            // One equal-width segment per filter entry. A tap changes the filter, which rebuilds
            // the range and reloads.
            DietLogsTimeFilter.entries.forEach { option ->
                val selected = selectedFilter.value == option
                Text(
                    text = option.label,
                    modifier = Modifier
                        .weight(1f)
                        .background(if (selected) Color.White else Color.Transparent, RoundedCornerShape(50))
                        .clickable { selectedFilter.value = option }
                        .padding(vertical = 9.dp),
                    color = if (selected) DietPageInk else DietPageMuted,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // The date row appears only for Custom. The bounds it sets stay in place when the user
        // switches away and back.
        if (selectedFilter.value == DietLogsTimeFilter.Custom) {
            val format = SimpleDateFormat("d MMM yyyy", Locale.US)
            val from = customFrom.value
            val to = customTo.value
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(14.dp))
                    .clickable {
                        // The two pickers run in a chain. The first opens on the current start, or
                        // today; the second opens on the current end, or on the date just picked.
                        // Both bounds are written only after the second pick, so backing out of
                        // either dialog keeps the old range.
                        showDietDatePicker(context, from ?: Date()) { pickedFrom ->
                            showDietDatePicker(context, to ?: pickedFrom) { pickedTo ->
                                customFrom.value = pickedFrom
                                // Nothing here orders the two dates; the end may be earlier than
                                // the start.
                                customTo.value = pickedTo
                            }
                        }
                    }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.CalendarMonth, contentDescription = null, modifier = Modifier.size(18.dp), tint = DietPageAccent)
                Spacer(Modifier.width(10.dp))
                // Shows the earlier date first, whatever the pick order. Until both dates exist it
                // shows a prompt instead.
                Text(
                    text = if (from != null && to != null) "${format.format(minOf(from, to))} – ${format.format(maxOf(from, to))}" else stringResource(R.string.diet_logs_pick_dates),
                    modifier = Modifier.weight(1f),
                    color = DietPageInk,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Only a visual cue; the whole row is what takes the tap.
                Text(stringResource(R.string.diet_logs_edit), color = DietPageAccent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Passes the current message to the shared banner, including null.
 */
@Composable
internal fun DietLogsError(errorMessage: MutableState<String?>) = ErrorBanner(errorMessage.value)

/** Meals, calories and carbohydrates over the period. */
@Composable
internal fun DietStatsRow(stats: DietLogStats) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A zero count shows a dash instead of 0. The singular label is used only when the count
        // is exactly one.
        DietStatTile(if (stats.mealCount > 0) stats.mealCount.toString() else "—", stringResource(if (stats.mealCount == 1) R.string.diet_logs_meal else R.string.diet_logs_meals), Modifier.weight(1f))
        // The same rule applies to the calorie and carbohydrate totals: zero shows as a dash.
        DietStatTile(if (stats.totalCalories > 0) stats.totalCalories.toString() else "—", stringResource(R.string.diet_unit_cal), Modifier.weight(1f))
        DietStatTile(if (stats.totalCarbs > 0) stats.totalCarbs.toString() else "—", stringResource(R.string.diet_logs_carbs), Modifier.weight(1f))
    }
}

/**
 * A large value above a small label, sized by the weight its row gives it.
 */
@Composable
private fun DietStatTile(value: String, label: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(Color.White, RoundedCornerShape(16.dp))
            .border(1.dp, DietPageBorder, RoundedCornerShape(16.dp))
            .padding(vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = DietPageInk, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(label, color = DietPageMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Used when the period has no logs; DietLogsEmptyDay covers an empty picked day.
 */
@Composable
internal fun DietLogsEmptyState() {
    DietNote(stringResource(R.string.diet_logs_empty))
}

@Composable
internal fun DietLogsEmptyDay() {
    DietNote(stringResource(R.string.diet_logs_empty_day))
}

@Composable
internal fun DietLogsCalendarHeader() {
    Text(
        text = stringResource(R.string.diet_logs_calendar),
        modifier = Modifier.padding(horizontal = 18.dp),
        color = DietPageInk,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * The muted note style shared by both empty states.
 */
@Composable
private fun DietNote(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
        color = DietPageMuted,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}

/**
 * A meal calendar: its header toggles it open; open, it shows the period's days with the logged
 * ones marked, and under a picked day that day's meals, each opening its edit sheet.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun DietMealCalendarCard(
    title: String,
    subtitle: String,
    color: Color,
    records: List<DietLogRecord>,
    range: DietDateRange,
    selected: Boolean,
    expanded: Boolean,
    selectedDay: Date?,
    onClick: () -> Unit,
    onDayClick: (Date) -> Unit,
    onEdit: (DietLogRecord) -> Unit,
) {
    // Each record's timestamp is parsed once and paired with the record. Records that do not parse
    // are neither marked on the calendar nor listed under a day.
    val recordDays = records.mapNotNull { record -> AppDateTime.parseApiUtc(record.recordedAt)?.let { it to record } }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
            .background(if (selected) color.copy(alpha = 0.06f) else Color.White, RoundedCornerShape(18.dp))
            .border(1.dp, DietPageBorder, RoundedCornerShape(18.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Only this header row calls onClick. Taps on the days and meal rows below go to their own
        // handlers.
        Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).background(color, CircleShape))
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = DietPageInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(subtitle, color = DietPageMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
            Icon(
                imageVector = if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                contentDescription = null,
                tint = DietPageMuted,
            )
        }
        if (expanded) {
            // Starts at range.from and asks dayStart(it, 1) for each next date. The sequence stops
            // at the first date after range.to.
            val days = generateSequence(range.from) { Date(dayStart(it, 1).time) }.takeWhile { !it.after(range.to) }.toList()
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                days.forEach { day ->
                    val logged = recordDays.any { isSameDay(it.first, day) }
                    val isPicked = selectedDay?.let { isSameDay(it, day) } == true
                    // A picked day is filled with the card's color, a logged day is tinted at 16%,
                    // and other days stay clear. The top padding lowers the number inside the 34
                    // dp circle.
                    Text(
                        text = SimpleDateFormat("d", Locale.US).format(day),
                        modifier = Modifier
                            .size(34.dp)
                            .clip(CircleShape)
                            .background(if (isPicked) color else if (logged) color.copy(alpha = 0.16f) else Color.Transparent)
                            .clickable { onDayClick(day) }
                            .padding(top = 8.dp),
                        color = if (isPicked) Color.White else DietPageInk,
                        fontSize = 12.sp,
                        fontWeight = if (logged) FontWeight.Bold else FontWeight.Medium,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // Meal rows appear only under a picked day. Each row shows the meal type and its local
            // time, and a tap opens that record's edit sheet.
            selectedDay?.let { day ->
                recordDays.filter { isSameDay(it.first, day) }.forEach { (at, record) ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { onEdit(record) }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "${MealImpactPresentation.formattedMealType(record.mealType)} · ${SimpleDateFormat("h:mm a", Locale.US).format(at)}",
                            modifier = Modifier.weight(1f),
                            color = DietPageInk,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.diet_title_edit), modifier = Modifier.size(16.dp), tint = color)
                    }
                }
            }
        }
    }
}

/** One logged meal: its type, time, items and calories; a tap opens its edit sheet. */
@Composable
internal fun DietLogEntryCard(record: DietLogRecord, onClick: () -> Unit) {
    // Uses the record's own total when it has one; otherwise it adds up the items. For example,
    // items of 300 and 150 with no total show 450.
    val calories = record.totalCalories ?: record.items.sumOf { it.calories }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
            .background(Color.White, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(MealImpactPresentation.formattedMealType(record.mealType), color = DietPageInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Shown in the app's time zone; a timestamp that does not parse shows as a dash.
                Text(
                    AppDateTime.formatApiUtc(record.recordedAt, pattern = "d MMM yyyy, h:mm a", fallback = "—", locale = Locale.US),
                    color = DietPageMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            // The calorie figure takes the accent color of its meal type.
            Text("${calories.toInt()} ${stringResource(R.string.diet_unit_cal)}", color = MealImpactPresentation.mealTypeAccent(record.mealType), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        // One line per item: name, quantity with its unit, then calories.
        record.items.forEach { item ->
            Text(
                "${item.name} · ${MealImpactPresentation.consumedText(item.quantity)} ${item.unit} · ${item.calories.toInt()} ${stringResource(R.string.diet_unit_cal)}",
                color = DietPageInk,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // Notes are trimmed first, so blank or whitespace-only notes are not shown.
        record.notes?.trim()?.takeIf { it.isNotEmpty() }?.let {
            Text(it, color = DietPageMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
    }
}

@Composable
internal fun NewDietLogEntry(showCreateSheet: MutableState<Boolean>) {
    // Opens the sheet with no record, which makes it a new meal.
    LogNewEntryButton(title = stringResource(R.string.diet_logs_log_meal), color = DietPageAccent, onClick = { showCreateSheet.value = true })
}

/**
 * The home page's diet card: the day's calories, the meals as icon, title and detail rows, and an
 * add-meal action. A tap on the card opens the diet logs.
 */
@Composable
fun DietSummaryCard(
    totalCaloriesText: String,
    meals: List<Triple<ImageVector, String, String>>,
    onAddMeal: () -> Unit,
    onOpenTile: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A tap anywhere on the card opens the logs. The add-meal button at the end has its own
    // onAddMeal action.
    Column(
        modifier = modifier
            .background(Color.White, RoundedCornerShape(18.dp))
            .clickable(onClick = onOpenTile)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Restaurant, contentDescription = null, modifier = Modifier.size(20.dp), tint = DietPageAccent)
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.add_item_diet_title), color = DietPageInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(totalCaloriesText, color = DietPageMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
        }
        // Each triple is one row: icon, title on the left, detail on the right.
        meals.forEach { (icon, title, detail) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = DietPageAccent)
                Spacer(Modifier.width(10.dp))
                Text(title, modifier = Modifier.weight(1f), color = DietPageInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(detail, color = DietPageMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
        }
        LogNewEntryButton(title = stringResource(R.string.diet_logs_add_meal), color = DietPageAccent, onClick = onAddMeal, modifier = Modifier)
    }
}

private fun showDietDatePicker(context: Context, current: Date, onSelected: (Date) -> Unit) {
    // Built in the device's time zone, so the dialog opens on the local day of current.
    val cal = Calendar.getInstance().apply { time = current }
    // The callback returns the picked day with hour, minute and second set to zero, in local time.
    DatePickerDialog(
        context,
        { _, year, month, day ->
            onSelected(Calendar.getInstance().apply { set(year, month, day, 0, 0, 0) }.time)
        },
        cal.get(Calendar.YEAR),
        cal.get(Calendar.MONTH),
        cal.get(Calendar.DAY_OF_MONTH),
    ).show()
}
