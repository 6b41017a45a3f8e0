package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Vaccines
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.InsulinLog
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/**
 * This is a private palette used only by this screen's composables. The tile, border and accent
 * values are shared by the snapshot, overview and log cards so they stay visually matched.
 */
private val InsulinPageSurface = Color(0xFFF2F5FA)
internal val InsulinPageInk = Color(0xFF1A1C24)
private val InsulinPageMuted = Color(0xFF737A8A)
private val InsulinPagePrimary = Color(0xFF0A6BA3)
private val InsulinPageTile = Color(0xFFFFFAF0)
/**
 * The border is black at 6% alpha, so the tone you actually see depends on the tile colour
 * underneath it.
 */
private val InsulinPageBorder = Color.Black.copy(alpha = 0.06f)
private val InsulinPagePurple = Color(0xFF7359BF)
private val InsulinPageBlue = Color(0xFF387AEB)
private val InsulinPageTeal = Color(0xFF2E9E8C)
private val InsulinPageOrange = Color(0xFFF28C33)
/**
 * This warning tint replaces a chip's accent whenever that chip's isWarning flag is true. It
 * recolours the ring, the centre text and the title below.
 */
private val InsulinPageWarning = Color(0xFFEB6138)

/**
 * This screen loads insulin logs into local state, builds a dashboard summary from them and uses
 * one bottom sheet for both creating and editing. A save increments refreshKey, which reruns the
 * loading effect. The ExperimentalMaterial3Api opt-in covers ModalBottomSheet and its sheet state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InsulinLogsScreen(
    navController: NavHostController,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The repository is fetched again only when the Context changes, so recompositions reuse the
    // same instance.
    val repository = remember(context) { HealthRepository.get(context) }
    var records by remember { mutableStateOf<List<InsulinLog>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // A non-null editingRecord puts the sheet in edit mode for that log. A null value with
    // showCreateSheet true means create mode.
    var editingRecord by remember { mutableStateOf<InsulinLog?>(null) }
    var showCreateSheet by remember { mutableStateOf(false) }
    // This counter exists only to key the LaunchedEffect below. Each increment cancels the running
    // load and starts a new one.
    var refreshKey by remember { mutableIntStateOf(0) }

    // The effect runs on first composition and again whenever refreshKey changes. A new key
    // cancels the coroutine that is running before it restarts.
    LaunchedEffect(refreshKey) {
        // The loading flag and error are reset first, so a reload shows the spinner instead of
        // stale content and clears the previous failure text.
        isLoading = true
        errorMessage = null
        // Load the logs of the last 90 days.
        val to = Date()
        // The window start is derived from the same instant as `to`, so it reaches exactly 90
        // calendar days back. For example, a load at noon on 31 March of a non-leap year starts at
        // noon on 31 December of the year before.
        val from = Calendar.getInstance().apply {
            time = to
            add(Calendar.DAY_OF_YEAR, -90)
        }.time
        // runCatching turns any exception from the repository call into the failure branch, so
        // nothing is thrown out of the effect.
        runCatching {
            // This requests at most 100 logs inside the window. The list is shown in whatever
            // order the repository returns it.
            repository.getInsulinLogs(from, to, 100)
        }.onSuccess {
            records = it
        }.onFailure {
            if (it is CancellationException) throw it
            // On failure the list is emptied. The header, summary and empty state then all render
            // as if there were no logs, with the error text above the empty state.
            records = emptyList()
            // An exception without a message falls back to this fixed text.
            errorMessage = it.message ?: "Unable to load insulin logs."
        }
        // The flag is cleared after both outcomes, which swaps the spinner for the list.
        isLoading = false
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            DetailScreenTopAppBar(
                title = "Insulin",
                onBack = { navController.popBackStack() },
                titleContentColor = InsulinPageInk,
            )
        },
        containerColor = InsulinPageSurface,
    ) { innerPadding ->
        if (isLoading) {
            // The spinner is padded by innerPadding so it centres in the space below the top bar.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = InsulinPagePrimary)
            }
        } else {
            // The summary is recomputed only when the records list changes, not on unrelated
            // recompositions such as opening the sheet.
            val dashboardState = remember(records) { records.toInsulinDashboardState() }
            // Items appear in this order: header, new-log button, a small spacer, snapshot card,
            // overview card, the optional error text, then either the empty state or one card per
            // log.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentPadding = PaddingValues(top = 16.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item {
                    InsulinPageHeader(
                        recordCount = records.size,
                        last24Hours = dashboardState.logCount24h,
                        statusTitle = dashboardState.statusBadgeTitle,
                    )
                }
                item {
                    InsulinLogNewButton(
                        onClick = { showCreateSheet = true },
                    )
                }
                // This spacer adds 2 dp to the two 10 dp gaps around it, giving 22 dp between the
                // button and the snapshot card.
                item { Spacer(Modifier.height(2.dp)) }
                item {
                    InsulinLatestSnapshotCard(state = dashboardState)
                }
                item {
                    InsulinOverviewCard(state = dashboardState)
                }
                // The error row exists only while errorMessage is non-null, which the effect sets
                // only on failure.
                errorMessage?.let { message ->
                    item {
                        // The error text uses its own fixed red, not the page warning tint.
                        Text(
                            text = message,
                            modifier = Modifier.padding(horizontal = 18.dp),
                            color = Color(0xFFB00020),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
                // The empty state also appears after a failed load, because a failure empties
                // records.
                if (records.isEmpty()) {
                    item { InsulinEmptyState() }
                } else {
                    // Each card's edit click stores that exact log in editingRecord, which
                    // composes the sheet below in edit mode.
                    items(records) { log ->
                        InsulinLogEntryCard(
                            log = log,
                            onEdit = { editingRecord = log },
                        )
                    }
                }
            }
        }
    }

    // The sheet is composed only while one of the two flags is set. Leaving composition discards
    // the sheet's state, so every opening starts fresh.
    if (showCreateSheet || editingRecord != null) {
        // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping
        // halfway.
        val createSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // Dismissing clears both flags, so the next opening cannot inherit edit mode from an
        // earlier edit.
        ModalBottomSheet(
            onDismissRequest = {
                showCreateSheet = false
                editingRecord = null
            },
            sheetState = createSheetState,
            containerColor = Color.White,
        ) {
            // showSheet is always true here because the sheet is composed only while it should be
            // visible. log is null in create mode and holds the chosen log in edit mode. onSaved
            // only triggers a reload; the flags are cleared solely through onDismiss or
            // onDismissRequest.
            EnterInsulinSheet(
                showSheet = true,
                log = editingRecord,
                modifier = Modifier.fillMaxWidth(),
                onDismiss = {
                    showCreateSheet = false
                    editingRecord = null
                },
                onSaved = {
                    refreshKey++
                },
            )
        }
    }
}

/**
 * The header shows a title, a subtitle with counts, an optional status badge and a fixed
 * illustration on the right that takes no part in the weighting.
 */
@Composable
internal fun InsulinPageHeader(
    recordCount: Int,
    last24Hours: Int,
    statusTitle: String?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    text = "Insulin",
                    color = InsulinPageInk,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The subtitle wording depends on the count. Zero and one get fixed text, so one
                // log never shows the 24-hour figure. Five logs with two recent ones reads "5 logs
                // recorded · 2 in last 24h".
                Text(
                    text = when (recordCount) {
                        0 -> "No insulin logs yet"
                        1 -> "1 log recorded"
                        else -> "$recordCount logs recorded · $last24Hours in last 24h"
                    },
                    color = InsulinPageMuted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            // The badge is hidden when the title is null, empty or only whitespace.
            if (!statusTitle.isNullOrBlank()) {
                Text(
                    text = statusTitle,
                    modifier = Modifier
                        .background(
                            color = if (statusTitle == "High today" || statusTitle == "No dose today") {
                                Color(0xFFFFF0E6)
                            } else {
                                Color(0xFFF0FAF2)
                            },
                            shape = RoundedCornerShape(50),
                        )
                        .padding(horizontal = 9.dp, vertical = 5.dp),
                        color = InsulinPageInk,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
            }
        }
        // The illustration is decorative, so its contentDescription is null and accessibility
        // services skip it.
        Image(
            painter = painterResource(id = R.drawable.insulin_model),
            contentDescription = null,
            modifier = Modifier.width(84.dp).height(92.dp),
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * This card shows four ring chips summarising the dashboard state. Two of their unit values are
 * recovered by parsing the already formatted dose text.
 */
@Composable
internal fun InsulinLatestSnapshotCard(state: InsulinDashboardState) {
    val todayUnitsValue = state.todayUnits
    // The number is parsed back from text such as "12 U" to get 12. Anything that is not a whole
    // number after the " U" suffix is removed, such as "—" or "4.5 U", becomes 0 and draws an
    // empty ring.
    val latestUnitsValue = state.latestDoseText.removeSuffix(" U").toIntOrNull() ?: 0
    val averageUnitsValue = state.averageDoseText.removeSuffix(" U").toIntOrNull() ?: 0

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
            .background(InsulinPageTile, RectangleShape)
            .border(1.dp, InsulinPageBorder, RectangleShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = "Latest snapshot",
            color = InsulinPageInk,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The Today ring fills against 40 units: 10 U gives a quarter ring, and 40 U or more
            // fills it and switches to the warning tint. Zero units shows a dash in the centre.
            InsulinPieChip(
                title = "Today",
                progress = (todayUnitsValue / 40f).coerceAtMost(1f),
                centerText = if (todayUnitsValue > 0) "${todayUnitsValue}U" else "—",
                accent = InsulinPagePurple,
                isWarning = todayUnitsValue >= 40,
                modifier = Modifier.weight(1f),
            )
            // The Latest ring fills against 20 units, so 5 U gives a quarter ring. The centre
            // shows the dose text with spaces removed, such as "5U", only when hasRecentLog is
            // true.
            InsulinPieChip(
                title = "Latest",
                progress = (latestUnitsValue / 20f).coerceAtMost(1f),
                centerText = if (state.hasRecentLog) state.latestDoseText.replace(" ", "") else "—",
                accent = InsulinPageBlue,
                isWarning = false,
                modifier = Modifier.weight(1f),
            )
            // The 24h ring measures the log count against 4: two logs fill half of it, and four or
            // more fill it completely. Zero logs shows "0" in the warning tint over an empty ring.
            InsulinPieChip(
                title = "24h",
                progress = (state.logCount24h / 4f).coerceAtMost(1f),
                centerText = state.logCount24h.toString(),
                accent = InsulinPageTeal,
                isWarning = state.logCount24h == 0,
                modifier = Modifier.weight(1f),
            )
            // The Avg ring uses the same 20-unit scale as Latest. Its centre text drops spaces
            // unless the text is exactly the dash placeholder.
            InsulinPieChip(
                title = "Avg",
                progress = (averageUnitsValue / 20f).coerceAtMost(1f),
                centerText = if (state.averageDoseText != "—") state.averageDoseText.replace(" ", "") else "—",
                accent = InsulinPageOrange,
                isWarning = false,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Each ring chip draws a faint full circle as a track and a proportional arc starting at twelve
 * o'clock, with centre text inside and a title below.
 */
@Composable
private fun InsulinPieChip(
    title: String,
    progress: Float,
    centerText: String,
    accent: Color,
    isWarning: Boolean,
    modifier: Modifier = Modifier,
) {
    // One tint drives the track, the arc and the centre text, so a warning recolours the whole
    // ring.
    val tint = if (isWarning) InsulinPageWarning else accent

    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            modifier = Modifier.size(60.dp),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(modifier = Modifier.size(60.dp)) {
                // The stroke width is converted to pixels inside the draw scope, so it follows the
                // screen density.
                val strokeWidth = 6.dp.toPx()
                // The track is a full circle at 14% alpha of the tint and is always drawn.
                drawArc(
                    color = tint.copy(alpha = 0.14f),
                    startAngle = -90f,
                    sweepAngle = 360f,
                    useCenter = false,
                    style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                )
                // Progress at zero or below draws no arc. Small positive values are raised to at
                // least 0.001, a 0.36 degree sweep, which the round caps render as a visible dot.
                // Values above 1 are not clamped here; the callers clamp them.
                if (progress > 0f) {
                    drawArc(
                        color = tint,
                        startAngle = -90f,
                        sweepAngle = 360f * progress.coerceAtLeast(0.001f),
                        useCenter = false,
                        style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                    )
                }
            }
            // The centre text stays on one ellipsized line inside the 60 dp ring, with 4 dp of
            // side padding.
            Text(
                text = centerText,
                modifier = Modifier.padding(horizontal = 4.dp),
                color = tint,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Text(
            text = title,
            color = if (isWarning) InsulinPageWarning else InsulinPageMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * This card gives a text form of the same summary: four stat tiles in two rows, then a line
 * describing the latest dose.
 */
@Composable
internal fun InsulinOverviewCard(state: InsulinDashboardState) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
            .background(InsulinPageTile, RectangleShape)
            .border(1.dp, InsulinPageBorder, RectangleShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = "Overview",
            color = InsulinPageInk,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The Today tile always shows a unit count, even "0 U", whereas the snapshot ring
            // shows a dash for zero.
            InsulinStatTile(
                value = "${state.todayUnits} U",
                label = "Today",
                accent = InsulinPagePurple,
                modifier = Modifier.weight(1f),
            )
            InsulinStatTile(
                value = state.latestDoseText,
                label = "Latest dose",
                accent = InsulinPageBlue,
                modifier = Modifier.weight(1f),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            InsulinStatTile(
                value = "${state.logCount24h}",
                label = "Logs 24h",
                accent = InsulinPageTeal,
                modifier = Modifier.weight(1f),
            )
            InsulinStatTile(
                value = state.averageDoseText,
                label = "Avg 7d",
                accent = InsulinPageOrange,
                modifier = Modifier.weight(1f),
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = "Latest dose",
                color = InsulinPageMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Name, type and time are joined with middle dots exactly as the summary provides
            // them, with no blank checks here.
            Text(
                text = "${state.latestName} · ${state.latestType} · ${state.latestTimeText}",
                color = InsulinPageInk,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * The stat tile shows one ellipsized value line in the accent colour over a muted label.
 */
@Composable
private fun InsulinStatTile(
    value: String,
    label: String,
    accent: Color,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .background(Color(0xFFF7F9FC), RoundedCornerShape(14.dp))
            .padding(horizontal = 10.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = value,
            color = accent,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = label,
            color = InsulinPageMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * This placeholder appears whenever records is empty, whether after an empty successful load or
 * after a failed one.
 */
@Composable
internal fun InsulinEmptyState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            imageVector = Icons.Default.Vaccines,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = InsulinPageMuted,
        )
        Text(
            text = "No insulin logs yet",
            color = InsulinPageInk,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = "Log your insulin dose to track it alongside your glucose.",
            color = InsulinPageMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Each log card shows a title, a dose-and-time line, a date line, an edit button, two metric chips
 * and optional remarks.
 */
@Composable
internal fun InsulinLogEntryCard(
    log: InsulinLog,
    onEdit: () -> Unit,
) {
    // A null result here, meaning the timestamp could not be parsed, makes the date line show a
    // dash.
    val logDate = AppDateTime.parseApiUtc(log.injectedAt)
    val now = Calendar.getInstance()
    // The date reads "Today" when the log falls on the device's current calendar day, compared by
    // year and day-of-year in the default time zone. Otherwise it uses the day, short month and
    // year pattern.
    val dateText = when {
        logDate == null -> "—"
        Calendar.getInstance().apply { time = logDate }.let {
            now.get(Calendar.YEAR) == it.get(Calendar.YEAR) &&
                now.get(Calendar.DAY_OF_YEAR) == it.get(Calendar.DAY_OF_YEAR)
        } -> "Today"
        else -> AppDateTime.formatApiUtc(log.injectedAt, pattern = "d MMM yyyy", fallback = "—", locale = Locale.US)
    }
    // Time uses a 12-hour pattern with the US locale, so the AM/PM marker stays in English
    // whatever the device language.
    val timeText = AppDateTime.formatApiUtc(log.injectedAt, pattern = "h:mm a", fallback = "—", locale = Locale.US)
    val type = displayInsulinInjectionType(log.injectionType)
    val title = log.displayTitle()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
            .background(InsulinPageTile, RectangleShape)
            .border(1.dp, InsulinPageBorder, RectangleShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = title,
                    color = InsulinPageInk,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                // A name that is null, empty or blank after trimming gives only the dose, such as
                // "8 U · 9:30 PM". A real name puts the display type before the dose instead. The
                // time is always appended.
                Text(
                    text = log.name?.trim().orEmpty().let {
                        if (it.isBlank()) "${log.doseUnits} U" else "$type · ${log.doseUnits} U"
                    } + " · $timeText",
                    color = InsulinPageMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    text = dateText,
                    color = InsulinPageMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            // This is a 34 dp circular tap target. The clip comes before the background and
            // clickable, so both the tint and the ripple follow the circle.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(InsulinPagePrimary.copy(alpha = 0.10f))
                    .clickable(onClick = onEdit),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.Edit,
                    contentDescription = "Edit insulin log",
                    modifier = Modifier.size(16.dp),
                    tint = InsulinPagePrimary,
                )
            }
        }
        // The chips repeat dose and type as labelled values, and their weights give them equal
        // widths.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            InsulinMetricChip(
                title = "Dose",
                value = "${log.doseUnits} U",
                modifier = Modifier.weight(1f),
            )
            InsulinMetricChip(
                title = "Type",
                value = type,
                modifier = Modifier.weight(1f),
            )
        }
        // Remarks are trimmed and shown only if something is left, so remarks made only of
        // whitespace add no row.
        log.remarks?.trim()?.takeIf { it.isNotEmpty() }?.let { remarks ->
            Text(
                text = remarks,
                color = InsulinPageMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * This labelled chip lets its value wrap to at most two lines; longer text is cut off at the
 * second line.
 */
@Composable
private fun InsulinMetricChip(
    title: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .background(Color(0xFFF7F9FC), RoundedCornerShape(12.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = title,
            color = InsulinPageMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = value,
            color = InsulinPagePrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
        )
    }
}

@Composable
internal fun InsulinLogNewButton(onClick: () -> Unit) {
    // The outer padding comes before the clip, so the rounded shape, fill and ripple start inside
    // the 18 dp margin. The inner padding then sits inside the clickable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(InsulinPagePrimary)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.White,
        )
        Text(
            text = "Log insulin",
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        // This weighted spacer takes up the remaining width, pushing the arrow to the far end of
        // the row.
        Spacer(Modifier.weight(1f))
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White.copy(alpha = 0.85f),
        )
    }
}
