/*
 * Shows one local day of glucose readings for the current profile and device, paging through a SQL
 * cache that is filled from the remote API. A load effect keyed on the day, the device and a retry
 * counter shows cached rows first, syncs page 1 from the API into the cache, then reloads from the
 * cache. A second effect reloads page 1 whenever the cache reports writes. Paging reads the next
 * cache page and calls the API only when that page is empty. Every list handed to NotesContent is
 * sorted newest first and deduplicated.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.AlertSettingsRepository
import com.zenladex.ddot.api.GlucoseRepository
import com.zenladex.ddot.api.local.GlucoseReadingsSqlCache
import com.zenladex.ddot.api.toDisplayMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Rows per page for both the cache query and the API request; page n starts at offset (n - 1) *
 * 500, so page 3 starts at row 1000.
 */
private const val GlucoseReadingsPageLimit = 500
private const val ManualDeviceIdSentinel = "00000000-0000-0000-0000-000000000000"

@Composable
fun ProfileGlucoseReadingsScreen(
    navController: NavHostController,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val repository = remember(context) { GlucoseRepository.get(context) }
    val alertRepository = remember(context) { AlertSettingsRepository.get(context) }
    val sensorStore = remember(context) { SensorStatusStore.get(context) }
    val cache = remember(context) { GlucoseReadingsSqlCache.get(context) }
    val scope = rememberCoroutineScope()

    // Read once: remember has no key, so alert changes made elsewhere appear only when the screen
    // is recreated.
    val alerts = remember { alertRepository.cachedAlertSettings() }
    var readings by remember { mutableStateOf<List<ReadingRowUi>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var isLoadingMore by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var syncingNotice by remember { mutableStateOf<String?>(null) }
    var currentPage by remember { mutableIntStateOf(1) }
    var hasMorePages by remember { mutableStateOf(true) }
    // Local midnight of today; all day bounds and navigation start from this value.
    var selectedDate by remember { mutableStateOf(localStartOfDay(Date())) }
    // Incrementing this restarts the load effect; both retry and the 429 wait use it.
    var refreshNonce by remember { mutableIntStateOf(0) }
    // Stays null until the first effect resolves it, and until then loadLocalPage returns an empty
    // list.
    var profileId by remember { mutableStateOf<String?>(null) }
    val deviceId = sensorStore.deviceId

    suspend fun requireProfileId(): String = cache.requireProfileId()

    fun dayBoundsMillis(date: Date): Pair<Long, Long> {
        val start = localStartOfDay(date).time
        // 1 ms before the next local midnight: the inclusive end of the local day, whatever its length.
        val end = localStartOfDay(addDays(date, 1)).time - 1L
        return start to end
    }

    fun loadLocalPage(page: Int): List<ReadingRowUi> {
        val (startMs, endMs) = dayBoundsMillis(selectedDate)
        val pid = profileId ?: return emptyList()
        return cache.queryDay(
            profileId = pid,
            deviceId = deviceId,
            fromMillisInclusive = startMs,
            toMillisInclusive = endMs,
            limit = GlucoseReadingsPageLimit,
            offset = (page - 1) * GlucoseReadingsPageLimit
        ).map { row ->
            ReadingRowUi(
                row.key,
                row.glucoseMgdl,
                row.recordedAt,
                row.deviceId
            )
        }
    }

    // Fetches one page of the day from the API, writes it to the cache unless it is stale, and
    // sets hasMorePages.
    suspend fun apiSyncPage(page: Int) {
        val pid = requireProfileId()
        val (startMs, endMs) = dayBoundsMillis(selectedDate)
        val response = repository.getReadingsPage(
            limit = GlucoseReadingsPageLimit,
            deviceId = deviceId,
            from = Date(startMs),
            to = Date(endMs),
            page = page
        )
        // Unparseable timestamps count as Long.MIN_VALUE, and takeIf turns a non-positive maximum
        // into null, so a page without a usable time is always persisted.
        val newestIncoming = response.readings
            .maxOfOrNull { AppDateTime.parseApiUtc(it.recordedAt)?.time ?: Long.MIN_VALUE }
            ?.takeIf { it > 0L }
        val newestCached = cache.newestMillisForRange(pid, deviceId, startMs, endMs)
        // Skip persisting a page that is more than a minute older than what is already cached.
        val shouldPersist =
            newestIncoming == null ||
                newestCached == null ||
                newestIncoming + 60_000L >= newestCached
        // Example: newest cached 10:01:00 and incoming 10:00:30 is 30 s older, so it is written;
        // incoming 09:59:00 is 120 s older, so it is skipped.
        if (shouldPersist) {
            cache.upsertReadings(pid, response.readings)
        }
        // Example: page 2, limit 500, estimate 1200 gives 1000 < 1200, so more pages. A missing
        // estimate also means more. Without page meta, only a full page of 500 implies more.
        hasMorePages = response.pageMeta?.let { meta ->
            val loaded = meta.page * meta.limit
            val total = meta.totalEstimate
            total == null || loaded < total
        } ?: (response.readings.size >= GlucoseReadingsPageLimit)
    }

    // Runs one sync and turns its failure into UI state. CancellationException is rethrown so that
    // leaving the screen or changing the day still cancels the work.
    suspend fun runApiSyncWithRateLimit(page: Int) {
        syncingNotice = null
        val error = runCatching { apiSyncPage(page) }.exceptionOrNull()
        if (error is CancellationException) throw error
        if (error == null) {
            syncingNotice = null
            return
        }
        val retryAfterMs = error.asRetryDelayMillis()
        if (retryAfterMs == null) {
            // An error is shown only when nothing is displayed, so cached rows are not replaced by
            // a message.
            if (readings.isEmpty()) {
                errorMessage = error.toDisplayMessage()
            }
            return
        }
        // The notice stays visible during the wait. Bumping refreshNonce afterwards reruns the
        // load effect from page 1, including when the 429 came from loadMore.
        syncingNotice = context.getString(R.string.readings_syncing_notice)
        delay(retryAfterMs)
        refreshNonce++
    }

    LaunchedEffect(Unit) {
        // On failure the id stays null and cache reads return nothing, while apiSyncPage asks for
        // the id again and its error goes through runApiSyncWithRateLimit.
        profileId = runCatching { requireProfileId() }.getOrNull()
    }

    LaunchedEffect(selectedDate, deviceId) {
        // Bursts of cache writes within 120 ms cause one reload. The collector restarts when the
        // day or device changes. It reloads the first page from the cache alone: restarting the
        // day load would sync, write to the cache and so come back here without end.
        cache.updates.debounce(120).collect {
            currentPage = 1
            readings = runCatching { loadLocalPage(page = 1) }.getOrDefault(readings).deduplicated()
        }
    }

    LaunchedEffect(selectedDate, deviceId, refreshNonce) {
        isLoading = true
        errorMessage = null
        currentPage = 1
        hasMorePages = true

        // Cached rows are shown before the network call so the list is not blank while it runs. On
        // a cache error, the previous readings stay.
        val localFallback = runCatching { loadLocalPage(page = 1) }
        localFallback.onSuccess { localReadings ->
            readings = localReadings.deduplicated()
        }

        // The list is replaced only if the set of ids changed during the sync, avoiding a needless
        // state update.
        val currentIds = readings.map { it.id }.toSet()
        runApiSyncWithRateLimit(page = 1)

        val refreshedLocal = runCatching { loadLocalPage(page = 1) }.getOrDefault(emptyList())
        val newIds = refreshedLocal.map { it.id }.toSet()
        if (newIds != currentIds) {
            readings = refreshedLocal.deduplicated()
        }
        // Paging stops only when both the reloaded page and the shown list hold fewer than 500
        // rows, e.g. 120 rows; this can override a true value set by the sync.
        if (refreshedLocal.size < GlucoseReadingsPageLimit && readings.size < GlucoseReadingsPageLimit) {
            hasMorePages = false
        }

        isLoading = false
    }

    fun loadMore() {
        // Blocks overlapping page loads and any paging while the first page is still loading.
        if (isLoading || isLoadingMore || !hasMorePages) return
        scope.launch {
            isLoadingMore = true
            errorMessage = null
            // Cache first; only an empty cache page for the next page number triggers an API sync.
            val localMore = loadLocalPage(page = currentPage + 1)
            if (localMore.isNotEmpty()) {
                currentPage++
                readings = (readings + localMore).deduplicated()
                isLoadingMore = false
                return@launch
            }

            runApiSyncWithRateLimit(page = currentPage + 1)
            val reloaded = loadLocalPage(page = currentPage + 1)
            if (reloaded.isNotEmpty()) {
                currentPage++
                readings = (readings + reloaded).deduplicated()
            }
            isLoadingMore = false
        }
    }

    // Forward navigation is limited to today.
    val canGoNext = canGoToNextDate(selectedDate)

    NotesContent(
        readings = readings,
        selectedDate = selectedDate,
        canGoToNextDate = canGoNext,
        isLoading = isLoading,
        isLoadingMore = isLoadingMore,
        hasMorePages = hasMorePages,
        errorMessage = listOfNotNull(syncingNotice, errorMessage)
            .joinToString("\n")
            .ifBlank { null },
        alertLowThreshold = alerts.lowThreshold.takeIf { alerts.lowEnabled },
        alertHighThreshold = alerts.highThreshold.takeIf { alerts.highEnabled },
        onPreviousDay = {
            selectedDate = localStartOfDay(addDays(selectedDate, -1))
        },
        onNextDay = {
            if (canGoToNextDate(selectedDate)) {
                selectedDate = localStartOfDay(addDays(selectedDate, 1))
            }
        },
        onRetry = {
            errorMessage = null
            refreshNonce++
        },
        onLoadMore = { loadMore() },
        modifier = modifier
    )
}

/**
 * Sorts newest first by parsed recordedAt, with unparseable times last, and keeps the first row
 * for each device id and id pair. The device id is compared case-insensitively, so "ABC|7" and
 * "abc|7" keep only the newer row. The sort is stable, so rows with equal times keep their order.
 */
private fun List<ReadingRowUi>.deduplicated(): List<ReadingRowUi> {
    if (isEmpty()) return emptyList()
    val seen = linkedSetOf<String>()
    val out = ArrayList<ReadingRowUi>()
    sortedByDescending { reading ->
        AppDateTime.parseApiUtc(reading.recordedAt)?.time ?: Long.MIN_VALUE
    }.forEach { reading ->
        val key = "${reading.deviceId.lowercase(Locale.ROOT)}|${reading.id}"
        if (seen.add(key)) out.add(reading)
    }
    return out
}

/**
 * Midnight in the default time zone on the same calendar day.
 */
private fun localStartOfDay(date: Date): Date {
    val cal = Calendar.getInstance()
    cal.time = date
    cal.set(Calendar.HOUR_OF_DAY, 0)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    return cal.time
}

/**
 * Adds calendar days, so across a daylight-saving change the step can be 23 or 25 hours; callers
 * normalise the result with localStartOfDay.
 */
private fun addDays(date: Date, days: Int): Date {
    val cal = Calendar.getInstance()
    cal.time = date
    cal.add(Calendar.DAY_OF_YEAR, days)
    return cal.time
}

private fun canGoToNextDate(selectedDate: Date): Boolean {
    val selectedDay = localStartOfDay(selectedDate)
    val today = localStartOfDay(Date())
    // True only when the selected day is strictly before today, so onNextDay does nothing while
    // today is shown.
    return selectedDay.before(today)
}

private fun String.asDeviceSuffix(): String {
    if (equals(ManualDeviceIdSentinel, ignoreCase = true)) return "(manual)"
    val compact = replace("-", "")
    val suffix = if (compact.length >= 4) compact.takeLast(4) else compact
    return "($suffix)"
}

/**
 * Only HTTP 429 gives a delay. Retry-After is read as whole seconds, and a missing or non-numeric
 * value falls back to 30 s. The result is clamped to 1 to 300 s: "600" gives 300000 ms and "0"
 * gives 1000 ms.
 */
internal fun Throwable.asRetryDelayMillis(): Long? {
    val httpException = this as? HttpException ?: return null
    if (httpException.code() != 429) return null
    val retryAfterSeconds = httpException.response()
        ?.headers()
        ?.get("Retry-After")
        ?.trim()
        ?.toLongOrNull()
    return ((retryAfterSeconds ?: 30L).coerceIn(1L, 300L) * 1_000L)
}
