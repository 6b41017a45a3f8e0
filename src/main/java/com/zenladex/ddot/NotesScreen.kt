/*
 * Shows one local day of glucose readings, loaded page by page from GlucoseRepository and merged
 * with readings held by D3SyncManager. NotesScreenHost owns all state: a LaunchedEffect reloads
 * page 1 whenever the day, device, retry counter or queued readings change, and onLoadMore appends
 * later pages. NotesContent holds no state and picks a loading, error, empty or list view; the
 * list asks for the next page when its last row is composed. Private helpers cut readings to the
 * day window and device, sort them newest first, key them by minute and drop near duplicates.
 */
package com.zenladex.ddot

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import com.zenladex.ddot.api.AlertSettingsRepository
import com.zenladex.ddot.api.GlucoseRepository
import com.zenladex.ddot.api.models.GlucoseReading
import com.zenladex.ddot.api.models.ReadingsResponse
import com.zenladex.ddot.api.toDisplayMessage

import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Device id of manually entered readings. */
private const val ManualDeviceIdSentinel = "00000000-0000-0000-0000-000000000000"

/**
 * Page size sent to the repository. When a response has no pageMeta, it is also the cutoff for
 * guessing whether more pages exist.
 */
private const val ReadingsPageLimit = 500

/**
 * Screen palette. ReadingRow uses red and green for the threshold colours, and the muted grey also
 * dims the disabled next-day arrow.
 */
private val ReadingsBg = Color(0xFFF2F5FA)
private val ReadingsText = Color(0xFF1A1A1A)
private val ReadingsMuted = Color(0xFF737B8C)
private val ReadingsBlue = Color(0xFF0A6BA3)
private val ReadingsDrop = Color(0xFFF25A5A)
private val ReadingsGreen = Color(0xFF489F66)
private val ReadingsRed = Color(0xFFE34234)

/**
 * Stateful host. Every load result ends up in the mutable states below, and NotesContent only
 * reads them and reports taps back through callbacks.
 */
@Composable
internal fun NotesScreenHost(navController: NavHostController, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keying on context keeps the same repository, store and manager instances across
    // recompositions.
    val repository = remember(context) { GlucoseRepository.get(context) }
    val alertRepository = remember(context) { AlertSettingsRepository.get(context) }
    val store = remember(context) { SensorStatusStore.get(context) }
    val d3 = remember(context) { D3SyncManager.get(context) }
    // Each new emission changes a LaunchedEffect key, so any change to the queued readings reloads
    // the day from page 1.
    val queuedReadings by d3.recentReadingsFlow.collectAsState()
    val scope = rememberCoroutineScope()

    var readings by remember { mutableStateOf<List<ReadingRowUi>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var isLoadingMore by remember { mutableStateOf(false) }
    var hasMorePages by remember { mutableStateOf(true) }
    // Last page merged into readings. It is reset to 1 on each reload and moves forward only after
    // a page loads successfully.
    var currentPage by remember { mutableStateOf(1) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Always set through startOfDay, so two values for the same day compare equal as effect keys.
    var selectedDate by remember { mutableStateOf(startOfDay(Date())) }
    // Never read for its value. Incrementing it on retry changes an effect key and forces a
    // reload.
    var refreshNonce by remember { mutableStateOf(0) }
    // Bumped at the start of every reload. A load-more coroutine captures it and discards its
    // result if it has changed by the time the fetch returns.
    var loadGeneration by remember { mutableStateOf(0) }

    // Passed to the server query and the local filter. A null or blank id turns off device
    // filtering in filterDayAndDevice.
    val activeDeviceId = store.deviceId

    // Remembered without keys, so the thresholds are read once while this composable stays in
    // composition and later settings changes are not seen.
    val alertSettings = remember {
        alertRepository.cachedAlertSettings()
    }

    // Queries the server for the selected day's bounds, then filters and sorts the rows again on
    // the client. The returned flag tells whether another page may exist.
    suspend fun fetchPage(page: Int): Pair<List<ReadingRowUi>, Boolean> {
        val bounds = dayBounds(selectedDate)
        val response: ReadingsResponse = repository.getReadingsPage(
            ReadingsPageLimit,
            activeDeviceId,
            bounds.first,
            bounds.second,
            page
        )
        // Filtering again drops any returned rows outside the local day window or belonging to
        // another device. Rows whose timestamp cannot be parsed are dropped too.
        val dayRows = filterDayAndDevice(response.readings, selectedDate, activeDeviceId).toRowItems()
        // With pageMeta, more pages are assumed unless a total is known and already covered. For
        // example, page 2 with limit 500 covers 1000 rows, so a totalEstimate of 1000 stops paging
        // and 1001 continues. Without pageMeta, a full raw page of 500 means there may be more.
        val hasMore = response.pageMeta?.let { meta ->
            val fromPage = meta.page * meta.limit
            !(meta.totalEstimate != null && fromPage >= meta.totalEstimate)
        } ?: (response.readings.size >= ReadingsPageLimit)
        return dayRows to hasMore
    }

    // A change to any key cancels the running block and starts it again.
    LaunchedEffect(selectedDate, activeDeviceId, refreshNonce, queuedReadings) {
        isLoading = true
        errorMessage = null
        currentPage = 1
        hasMorePages = true
        // Incremented before the fetch, so any load-more launched against the previous day or
        // device throws its result away.
        loadGeneration += 1
        val result = runCatching {
            val firstPage = fetchPage(page = 1)
            // Queued readings are merged only into the first page. Later pages come only from the
            // server.
            val queuedForDay = filterDayAndDevice(
                queuedReadings.map(::toGlucoseReading),
                selectedDate,
                activeDeviceId
            ).toRowItems()
            (firstPage.first + queuedForDay).deduplicated() to firstPage.second
        }
        result.onSuccess { (mergedRows, more) ->
            readings = mergedRows
            hasMorePages = more
        }.onFailure { t ->
            if (t is CancellationException) throw t
            readings = emptyList()
            errorMessage = t.toDisplayMessage()
        }
        // Skipped when the block is cancelled. The restarted run sets isLoading to true again
        // anyway.
        isLoading = false
    }

    NotesContent(
        readings = readings,
        selectedDate = selectedDate,
        canGoToNextDate = canGoToNextDate(selectedDate),
        isLoading = isLoading,
        isLoadingMore = isLoadingMore,
        hasMorePages = hasMorePages,
        errorMessage = errorMessage,
        alertLowThreshold = if (alertSettings.lowEnabled) {
            // A disabled alert passes null, and ReadingRow then skips that threshold when choosing
            // the colour.
            alertSettings.lowThreshold
        } else {
            null
        },
        alertHighThreshold = if (alertSettings.highEnabled) {
            alertSettings.highThreshold
        } else {
            null
        },
        onPreviousDay = {
            selectedDate = startOfDay(addDays(selectedDate, -1))
        },
        onNextDay = {
            if (canGoToNextDate(selectedDate)) {
                // The check is repeated here because the day may have rolled over since the arrow
                // was last composed. There is no lower limit on going back.
                selectedDate = startOfDay(addDays(selectedDate, 1))
            }
        },
        onRetry = {
            errorMessage = null
            refreshNonce += 1
        },
        onLoadMore = {
            if (!isLoading && !isLoadingMore && hasMorePages && errorMessage == null) {
                // Snapshot of the generation taken before launching. It is compared after the
                // fetch to detect a reload that happened in between.
                val generation = loadGeneration
                scope.launch {
                    isLoadingMore = true
                    val result = runCatching {
                        // Asks for the page after the last one merged. A failure leaves
                        // currentPage unchanged, so the same page is requested again after a retry
                        // reload.
                        fetchPage(currentPage + 1)
                    }
                    result.onSuccess { (moreRows, more) ->
                        if (generation != loadGeneration) return@onSuccess
                        currentPage += 1
                        hasMorePages = more
                        // Pages can overlap at their edges, so the combined list is deduplicated
                        // and sorted again.
                        readings = (readings + moreRows).deduplicated()
                    }.onFailure { t ->
                        if (generation != loadGeneration) return@onFailure
                        // Existing rows stay visible. The non-null error blocks further paging
                        // until a retry clears it, and the list footer shows the message with a
                        // retry action.
                        errorMessage = t.toDisplayMessage()
                    }
                    // Cleared even when the result was stale, so paging is not left blocked.
                    isLoadingMore = false
                }
            }
        },
        modifier = modifier
    )
}

/**
 * Pure view of the host's state. The defaults exist so the preview can call it with only a few
 * arguments.
 */
@Composable
internal fun NotesContent(
    readings: List<ReadingRowUi>,
    selectedDate: Date,
    canGoToNextDate: Boolean,
    isLoading: Boolean = false,
    isLoadingMore: Boolean = false,
    hasMorePages: Boolean = false,
    errorMessage: String? = null,
    alertLowThreshold: Int? = null,
    alertHighThreshold: Int? = null,
    onPreviousDay: () -> Unit = {},
    onNextDay: () -> Unit = {},
    onRetry: () -> Unit = {},
    onLoadMore: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ReadingsBg)
    ) {
        DayNavigatorRow(
            date = selectedDate,
            canGoToNextDate = canGoToNextDate,
            onPreviousDay = onPreviousDay,
            onNextDay = onNextDay,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 20.dp)
        )

        Spacer(modifier = Modifier.height(10.dp))

        when {
            // Branch order matters. The spinner and the full-screen error appear only when there
            // are no rows, so a reload or a paging error keeps existing rows on screen.
            isLoading && readings.isEmpty() -> {
                CenterState(
                    message = stringResource(R.string.readings_loading),
                    content = {
                        CircularProgressIndicator(color = ReadingsBlue, strokeWidth = 3.dp)
                    }
                )
            }
            !errorMessage.isNullOrBlank() && readings.isEmpty() -> {
                CenterState(
                    title = stringResource(R.string.readings_error_title),
                    message = errorMessage,
                    actionLabel = stringResource(R.string.readings_retry),
                    onAction = onRetry
                )
            }
            // Reached when loading has finished without an error and the day has no rows for this
            // device.
            readings.isEmpty() -> {
                CenterState(
                    title = stringResource(R.string.readings_empty_title),
                    message = stringResource(R.string.readings_empty_body)
                )
            }
            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 10.dp, bottom = 110.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // Keys must be unique in a LazyColumn. Two rows share an id only if they have
                    // the same device, value and minute, which puts them under 60 s apart, so
                    // deduplicated has already dropped one of them.
                    itemsIndexed(readings, key = { _, item -> item.id }) { index, item ->
                        ReadingRow(item, alertLowThreshold, alertHighThreshold)
                        // Request the next page once the last row is shown.
                        if (index == readings.lastIndex && hasMorePages && !isLoadingMore) {
                            // Keyed on the list size, so it fires once per length. After a page is
                            // appended, the new last row triggers the next request.
                            LaunchedEffect(readings.size) { onLoadMore() }
                        }
                    }
                    // Trailing item. It shows the paging status, or the paging error with a retry
                    // action.
                    item {
                        if (errorMessage.isNullOrBlank()) {
                            PaginationFooter(isLoadingMore = isLoadingMore, hasMorePages = hasMorePages)
                        } else {
                            CenterState(
                                message = errorMessage,
                                actionLabel = stringResource(R.string.readings_retry),
                                onAction = onRetry
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Date header with previous and next arrows. Next is disabled and dimmed once the selected day is
 * today.
 */
@Composable
private fun DayNavigatorRow(
    date: Date,
    canGoToNextDate: Boolean,
    onPreviousDay: () -> Unit,
    onNextDay: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            contentDescription = stringResource(R.string.cd_previous_day),
            modifier = Modifier
                .size(34.dp)
                .clickable(onClick = onPreviousDay),
            tint = ReadingsText
        )
        // The weight makes the date take the space between the two fixed-size arrows.
        Text(
            text = AppDateTime.format(date, "dd MMM yyyy"),
            color = ReadingsText,
            fontSize = 22.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        // The clickable is disabled instead of removed, so the icon stays in place and only its
        // tint changes.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = stringResource(R.string.cd_next_day),
            modifier = Modifier
                .size(34.dp)
                .clickable(enabled = canGoToNextDate, onClick = onNextDay),
            tint = if (canGoToNextDate) ReadingsText else ReadingsMuted.copy(alpha = 0.35f)
        )
    }
}

/**
 * One reading card. The value is coloured against the alert thresholds, with both bounds
 * inclusive.
 */
@Composable
internal fun ReadingRow(
    ui: ReadingRowUi,
    alertLowThreshold: Int?,
    alertHighThreshold: Int?
) {
    // With low 70 and high 180: 70 and 180 are red, and 71 and 179 are green. When both thresholds
    // are null, the neutral text colour is used instead of green.
    val valueColor = when {
        alertLowThreshold == null && alertHighThreshold == null -> ReadingsText
        alertLowThreshold != null && ui.value <= alertLowThreshold -> ReadingsRed
        alertHighThreshold != null && ui.value >= alertHighThreshold -> ReadingsRed
        else -> ReadingsGreen
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(22.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(Color(0xFFECEEF0), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.drawable.ddot_logo),
                contentDescription = null,
                modifier = Modifier.size(27.dp),
                contentScale = ContentScale.Fit
            )
        }

        Column(modifier = Modifier.padding(start = 12.dp)) {
            // The device suffix lets readings from different devices be told apart within the same
            // day.
            Text(
                text = "${ui.value} mg/dL ${asDeviceSuffix(ui.deviceId)}",
                color = valueColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = AppDateTime.formatApiUtc(ui.recordedAt, "h:mm a", ui.recordedAt),
                color = ReadingsMuted,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = 4.dp)
            )
        }

        Spacer(modifier = Modifier.weight(1f))

        Icon(
            imageVector = Icons.Filled.WaterDrop,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = ReadingsDrop
        )
    }
}

/**
 * Footer label priority: loading more, then more pages available, then the end of the list.
 */
@Composable
internal fun PaginationFooter(
    isLoadingMore: Boolean,
    hasMorePages: Boolean,
    modifier: Modifier = Modifier
) {
    val label = when {
        isLoadingMore -> stringResource(R.string.readings_loading_more)
        hasMorePages -> stringResource(R.string.readings_scroll_more)
        else -> stringResource(R.string.readings_no_more)
    }
    Row(
        modifier = modifier.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (isLoadingMore) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
                color = ReadingsBlue
            )
            Spacer(modifier = Modifier.size(10.dp))
        }
        Text(
            text = label,
            color = ReadingsMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Centred placeholder used for loading, error, empty and footer-error views. The optional content
 * is drawn above the title.
 */
@Composable
private fun CenterState(
    message: String,
    title: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    content: (@Composable () -> Unit)? = null
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        val stateContent = content
        Column(
            modifier = Modifier.padding(horizontal = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (stateContent != null) {
                stateContent()
            }
            if (!title.isNullOrBlank()) {
                Text(
                    text = title,
                    color = ReadingsText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Text(
                text = message,
                color = ReadingsMuted,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
            // The action shows only when it has both a non-blank label and a handler.
            if (!actionLabel.isNullOrBlank() && onAction != null) {
                Text(
                    text = actionLabel,
                    color = ReadingsBlue,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable(onClick = onAction)
                )
            }
        }
    }
}

/**
 * Keeps readings in the local day window and, when a device id is given, from that device. The
 * device match ignores case.
 */
private fun filterDayAndDevice(
    readings: List<GlucoseReading>,
    day: Date,
    selectedDeviceId: String?
): List<GlucoseReading> {
    // The window runs from local midnight to the next local midnight, start inclusive and end
    // exclusive. It matches dayBounds, whose end is the last millisecond.
    val start = startOfDay(day).time
    // Calendar.add keeps the wall-clock time, so on a 23- or 25-hour day the end is still the next
    // local midnight.
    val end = startOfDay(addDays(startOfDay(day), 1)).time
    return readings.filter { reading ->
        val ts = parseRecordedAt(reading.recordedAt)?.time ?: return@filter false
        // The end is exclusive, so a reading at exactly the next midnight belongs to the following
        // day.
        val inDay = ts >= start && ts < end
        val sameDevice = if (selectedDeviceId.isNullOrBlank()) {
            true
        } else {
            reading.deviceId.equals(selectedDeviceId, ignoreCase = true)
        }
        inDay && sameDevice
    }
}

/**
 * Sorts newest first, with unparseable timestamps last, then builds the row models with
 * identityKey as the id.
 */
private fun List<GlucoseReading>.toRowItems(): List<ReadingRowUi> {
    return sortedByDescending { parseRecordedAt(it.recordedAt)?.time ?: Long.MIN_VALUE }
        .map { reading ->
            ReadingRowUi(
                reading.identityKey(),
                reading.glucoseMgdl,
                reading.recordedAt,
                reading.deviceId
            )
        }
}

/** Newest first; drops rows with the same device and value within 90 s of a row already kept. */
private fun List<ReadingRowUi>.deduplicated(): List<ReadingRowUi> {
    // Example with device A and value 120 at 10:02:00, 10:01:00 and 10:00:00. The 10:02 row is
    // kept. The 10:01 row is 60 s from it and is dropped. The stored time is still 10:02, so the
    // 10:00 row is 120 s away and is kept.
    if (isEmpty()) return emptyList()
    val seen = LinkedHashMap<String, Long>()
    val out = ArrayList<ReadingRowUi>()
    // Sorting first makes the output newest first, whatever order the input pages were merged in.
    for (row in sortedByDescending { parseRecordedAt(it.recordedAt)?.time ?: Long.MIN_VALUE }) {
        // Rows with unparseable timestamps are dropped, not kept.
        val t = parseRecordedAt(row.recordedAt)?.time ?: continue
        // Lowercasing the device makes ids that differ only in case count as the same device.
        val key = "${row.deviceId.lowercase(Locale.ROOT)}|${row.value}"
        val prev = seen[key]
        if (prev != null && kotlin.math.abs(prev - t) <= 90_000L) continue
        out += row
        // Updated only for kept rows, so each drop is measured from the last kept row, not from
        // the last dropped one.
        seen[key] = t
    }
    return out
}

/**
 * Manual readings are labelled "(manual)". Any other id shows its last four characters without
 * dashes, so "AB-CD-12-34" becomes "(1234)", and ids shorter than that are shown whole.
 */
private fun asDeviceSuffix(deviceId: String): String {
    if (deviceId.equals(ManualDeviceIdSentinel, ignoreCase = true)) {
        return "(manual)"
    }
    val normalized = deviceId.replace("-", "")
    val token = if (normalized.length >= 4) normalized.takeLast(4) else normalized
    return "($token)"
}

/**
 * Passes the queued reading's fields positionally, so the argument order must match
 * GlucoseReading's constructor.
 */
private fun toGlucoseReading(reading: D3QueuedReading): GlucoseReading {
    return GlucoseReading(
        reading.recordedAt,
        reading.glucoseMgdl,
        reading.qualityFlag,
        reading.sensorState,
        reading.deviceId,
        reading.sessionId
    )
}

/**
 * Uses the default time zone, so "day" always means the device's local calendar day.
 */
private fun startOfDay(date: Date): Date {
    val cal = Calendar.getInstance()
    cal.time = date
    cal.set(Calendar.HOUR_OF_DAY, 0)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    return cal.time
}

private fun addDays(date: Date, days: Int): Date {
    val cal = Calendar.getInstance()
    cal.time = date
    cal.add(Calendar.DAY_OF_YEAR, days)
    return cal.time
}

/**
 * True only when the selected day starts before today's midnight, which keeps navigation from
 * reaching future days.
 */
private fun canGoToNextDate(selectedDate: Date): Boolean {
    val selectedStart = startOfDay(selectedDate)
    val todayStart = startOfDay(Date())
    return selectedStart.before(todayStart)
}

/**
 * Closed range for the server query: local midnight up to one millisecond before the next local
 * midnight.
 */
private fun dayBounds(date: Date): Pair<Date, Date> {
    val start = startOfDay(date)
    val end = Date(startOfDay(addDays(start, 1)).time - 1L)
    return start to end
}

private fun parseRecordedAt(value: String): Date? {
    return AppDateTime.parseApiUtc(value)
}

/**
 * Row id made of device, minute bucket and value.
 */
private fun GlucoseReading.identityKey(): String {
    // Timestamps are bucketed to the minute so readings a few seconds apart share a key.
    val ts = parseRecordedAt(recordedAt)?.time ?: Long.MIN_VALUE
    // Integer division truncates. Readings at 10:00:59.999 and 10:01:00.000 fall into different
    // buckets despite being 1 ms apart, which is why deduplication uses its own 90 s window.
    val minuteBucket = ts / 60_000L
    return "${deviceId.lowercase(Locale.ROOT)}|$minuteBucket|$glucoseMgdl"
}

/**
 * Shows the empty state for today. The next-day arrow is therefore disabled.
 */
@Preview(showBackground = true, widthDp = 411, heightDp = 891)
@Composable
fun NotesContentPreview() {
    MaterialTheme {
        NotesContent(
            readings = emptyList(),
            selectedDate = startOfDay(Date())
            ,
            canGoToNextDate = canGoToNextDate(startOfDay(Date()))
            ,
            alertLowThreshold = null,
            alertHighThreshold = null
        )
    }
}
