/*
 * Builds a 14-day glucose report for one sensor from the local readings cache. The screen lists
 * the profile's devices and selects the stored sensor, or the first device if that one is missing.
 * It then takes the report window from that device's activation time and fills the report from the
 * cached rows. After that it runs sensor14DayReportSync and reads the cache again.
 * buildSensorReport turns the rows into per-day summaries and overall figures, judged against the
 * thresholds from the cached alert settings. A change of device, of the device list, or of
 * refreshNonce restarts that load.
 */
package com.zenladex.ddot

import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.AlertSettingsRepository
import com.zenladex.ddot.api.DeviceRepository
import com.zenladex.ddot.api.GlucoseRepository
import com.zenladex.ddot.api.local.GlucoseReadingsSqlCache
import com.zenladex.ddot.api.models.DeviceDto
import com.zenladex.ddot.api.models.preferredExistingSession
import com.zenladex.ddot.api.toDisplayMessage
import java.util.Calendar
import java.util.Date
import kotlin.math.roundToInt

private val ReportBg = Color(0xFFF2F5FA)
private val ReportText = Color(0xFF1A1A1A)
private val ReportMuted = Color(0xFF737B8C)
private val ReportBlue = Color(0xFF0A6BA3)
/**
 * One day is 86,400,000 ms. Report days are fixed 24-hour steps from the window start, not
 * calendar days.
 */
private const val DayMillis = 24L * 60L * 60L * 1000L
private const val ReportDays = 14

/**
 * The 14 days from the sensor's activation, start and end inclusive; without an activation time,
 * the last 14 local calendar days up to today.
 */
internal fun reportWindowMillis(activationMillis: Long?): Pair<Long, Long> {
    // An activation time is used as the exact start instant. Without one, the start is local
    // midnight 13 days before today, so on 20 March the window runs from 7 March 00:00 through the
    // end of 20 March.
    val start = activationMillis ?: Calendar.getInstance().run {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        add(Calendar.DAY_OF_YEAR, -(ReportDays - 1))
        timeInMillis
    }
    // The end is inclusive, one millisecond short of 14 days. For a start of 1,000 it is
    // 1,209,600,999. The Int times Long product is computed as a Long.
    return start to start + ReportDays * DayMillis - 1
}

/**
 * The report from the cached readings of the window: one summary a day and the overall figures.
 * A reading counts as in range when it lies within both limits, inclusive.
 */
internal fun buildSensorReport(
    rows: List<GlucoseReadingsSqlCache.CachedReadingRow>,
    windowStart: Long,
    base: OverallReportUi,
): Pair<List<ReportDayUi>, OverallReportUi> {
    // The integer division truncates, so 7 of 9 readings in range gives 700 / 9 = 77. An empty
    // list gives null, not zero.
    fun inRangePct(values: List<Int>) = values.takeIf { it.isNotEmpty() }
        ?.let { v -> v.count { it in base.lowThreshold..base.highThreshold } * 100 / v.size }
    // There are always 14 entries, even with no rows at all. Each day is the half-open span from
    // its start to start plus DayMillis.
    val days = (0 until ReportDays).map { index ->
        val start = windowStart + index * DayMillis
        // Every row is scanned for each of the 14 days. A row outside the window falls into no
        // day.
        val dayRows = rows.filter { it.recordedAtMs >= start && it.recordedAtMs < start + DayMillis }
        val values = dayRows.map { it.glucoseMgdl }
        // Empty days get null for high, low, average and in-range. The average is rounded to the
        // nearest whole number.
        ReportDayUi(
            dayIndex = index,
            startMillis = start,
            endMillisExclusive = start + DayMillis,
            count = values.size,
            high = values.maxOrNull(),
            low = values.minOrNull(),
            avg = values.takeIf { it.isNotEmpty() }?.average()?.roundToInt(),
            inRangePct = inRangePct(values),
            points = dayRows.map { ReportPoint(it.recordedAtMs, it.glucoseMgdl) },
        )
    }
    // The overall figures use every row passed in, not only the rows placed into a day.
    val values = rows.map { it.glucoseMgdl }
    // copy keeps the thresholds and the profile, device and activation fields from base.
    return days to base.copy(
        totalCount = values.size,
        high = values.maxOrNull(),
        low = values.minOrNull(),
        avg = values.takeIf { it.isNotEmpty() }?.average()?.roundToInt(),
        inRangePct = inRangePct(values),
    )
}

/**
 * A count of exactly 1 uses the singular string. Every other count, including 0, uses the counted
 * form.
 */
@Composable
private fun Int.readingsLabel() =
    if (this == 1) stringResource(R.string.report_readings_one) else stringResource(R.string.report_readings_count, this)

/**
 * The name is the first non-blank of alias, serial number and device name, and the device ID if
 * all are blank. The activation comes from the latest session, or from preferredExistingSession
 * when there is none.
 */
private fun DeviceDto.toReportDeviceOption() = ReportDeviceOptionUi(
    deviceId = deviceId,
    displayName = listOf(aliasName, serialNumber, deviceName).firstOrNull { !it.isNullOrBlank() } ?: deviceId,
    activatedAtIso = (latestSession ?: preferredExistingSession())?.activatedAt,
)

/** The sensor's 14-day report: its overall figures and a summary of each day, from the cache. */
@Composable
fun Sensor14DayReportScreen(navController: NavHostController, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val repository = remember(context) { GlucoseRepository.get(context) }
    val deviceRepository = remember(context) { DeviceRepository.get(context) }
    val cache = remember(context) { GlucoseReadingsSqlCache.get(context) }
    val sensorStore = remember(context) { SensorStatusStore.get(context) }
    // The alert settings are read once per context, so threshold changes made elsewhere show only
    // after the screen is rebuilt.
    val alerts = remember(context) { AlertSettingsRepository.get(context).cachedAlertSettings() }
    val devices = remember { mutableStateOf<List<ReportDeviceOptionUi>>(emptyList()) }
    // This starts as the stored sensor's ID, or as empty when none is stored.
    val selectedDeviceId = remember { mutableStateOf(sensorStore.deviceId.orEmpty()) }
    val showDevicePicker = remember { mutableStateOf(false) }
    // Incrementing this restarts the load effect. It is also handed to the sync and to the
    // device-pick handler.
    val refreshNonce = remember { mutableIntStateOf(0) }
    // The initial report carries only the thresholds. Every later update copies this value, so the
    // thresholds stay.
    val overall = remember {
        mutableStateOf(OverallReportUi(lowThreshold = alerts.lowThreshold, highThreshold = alerts.highThreshold))
    }
    val days = remember { mutableStateOf<List<ReportDayUi>>(emptyList()) }
    // Both messages are plain strings, and a blank one is not shown.
    val syncingNotice = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }

    // This runs once per composition of the screen. A failure leaves the device list empty and
    // shows the error.
    LaunchedEffect(Unit) {
        runCatching { deviceRepository.listDevicesForCurrentProfile(includeSessions = true) }
            .onSuccess { list ->
                devices.value = list.map { it.toReportDeviceOption() }
                // The stored sensor is shown first; otherwise the first device listed.
                if (devices.value.none { it.deviceId == selectedDeviceId.value }) {
                    // When the list is empty, the ID becomes empty and the load effect returns
                    // without doing anything.
                    selectedDeviceId.value = devices.value.firstOrNull()?.deviceId.orEmpty()
                }
            }
            .onFailure { errorMessage.value = it.toDisplayMessage() }
    }

    // The cached report shows first; after the sync the report is read again from the cache.
    LaunchedEffect(selectedDeviceId.value, devices.value, refreshNonce.intValue) {
        // With no device selected, no report is built and the previous figures stay.
        val deviceId = selectedDeviceId.value.takeIf { it.isNotBlank() } ?: return@LaunchedEffect
        // Without a profile ID nothing can be queried, so the error is shown and the load stops.
        val profileId = runCatching { cache.requireProfileId() }
            .onFailure { errorMessage.value = it.toDisplayMessage() }
            .getOrNull() ?: return@LaunchedEffect
        // A null activation time makes reportWindowMillis fall back to the last 14 calendar days.
        val activationMillis = AppDateTime.parseApiUtc(
            devices.value.firstOrNull { it.deviceId == deviceId }?.activatedAtIso
        )?.time
        val (windowStart, windowEnd) = reportWindowMillis(activationMillis)
        // The IDs are written before the first build, so each built report keeps them through
        // copy.
        overall.value = overall.value.copy(profileId = profileId, activationMillis = activationMillis, deviceId = deviceId)
        // The window and the IDs are fixed for this run, so both reads below query the same range.
        fun loadFromCache() {
            // At most 20,000 rows are read, starting at the first one. Rows past that limit do not
            // count toward the report.
            val rows = cache.queryRange(profileId, deviceId, windowStart, windowEnd, limit = 20_000, offset = 0)
            val (reportDays, reportOverall) = buildSensorReport(rows, windowStart, overall.value)
            days.value = reportDays
            overall.value = reportOverall
        }
        // The cached figures show before the sync, so the user sees data without waiting for the
        // network.
        loadFromCache()
        // This also clears an earlier error, such as one from the device list, once the cache read
        // has succeeded.
        errorMessage.value = ""
        sensor14DayReportSync(
            activationMillis, deviceId, cache, overall, syncingNotice, errorMessage, repository, context, refreshNonce
        )
        // If a key changes during the sync, this coroutine is cancelled and this second read does
        // not happen.
        loadFromCache()
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(ReportBg),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The back box pops the back stack. Its icon has no content description.
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .background(Color.White, RoundedCornerShape(14.dp))
                        .clickable { navController.popBackStack() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = ReportBlue)
                }
                Spacer(modifier = Modifier.width(14.dp))
                Text(
                    stringResource(R.string.profile_menu_sensor_report),
                    color = ReportText,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        item {
            // The label shows the device's name, or else the raw ID, or else the no-sensor text.
            // Tapping it opens or closes the picker.
            val selected = devices.value.firstOrNull { it.deviceId == selectedDeviceId.value }
            Text(
                text = selected?.displayName ?: selectedDeviceId.value.ifBlank { stringResource(R.string.home_sensor_no_sensor) },
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(14.dp))
                    .clickable { showDevicePicker.value = !showDevicePicker.value }
                    .padding(14.dp),
                color = ReportBlue,
                fontWeight = FontWeight.SemiBold,
            )
        }
        if (showDevicePicker.value) {
            // deviceId is the item key, so it must be unique within the list.
            items(devices.value, key = { it.deviceId }) { option ->
                val onPick = remember { Sensor14DayReportDevicePicked(selectedDeviceId, showDevicePicker, refreshNonce) }
                Text(
                    text = option.displayName,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onPick(option.deviceId) }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = ReportText,
                )
            }
        }
        // Each non-blank message becomes its own item, and both kinds are shown in red.
        listOf(syncingNotice.value, errorMessage.value).filter { it.isNotBlank() }.forEach { message ->
            item { Text(message, color = Color(0xFFD13B2C), fontSize = 14.sp) }
        }
        item { OverallReportCard(overall.value) }
        // Days are keyed by dayIndex, 0 to 13, so they keep their identity when the report
        // reloads.
        items(days.value, key = { it.dayIndex }) { day -> ReportDayRow(day, overall.value) }
    }
}

@Composable
private fun OverallReportCard(overall: OverallReportUi) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(20.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(overall.totalCount.readingsLabel(), color = ReportText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            ReportStat(stringResource(R.string.report_stat_avg), overall.avg)
            ReportStat(stringResource(R.string.report_stat_high), overall.high)
            ReportStat(stringResource(R.string.report_stat_low), overall.low)
            ReportStat(stringResource(R.string.report_stat_in_range), overall.inRangePct)
        }
        Text(
            stringResource(R.string.report_range, overall.lowThreshold, overall.highThreshold),
            color = ReportMuted,
            fontSize = 13.sp,
        )
    }
}

@Composable
private fun ReportStat(label: String, value: Int?) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // A missing figure shows as "--".
        Text(value?.toString() ?: "--", color = ReportText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(label, color = ReportMuted, fontSize = 12.sp)
    }
}

@Composable
private fun ReportDayRow(day: ReportDayUi, overall: OverallReportUi) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(16.dp))
            .padding(14.dp),
    ) {
        // The day number is one-based and is followed by the start date, such as "14 Mar".
        Text(
            stringResource(R.string.report_day_n, day.dayIndex + 1, AppDateTime.format(Date(day.startMillis), "d MMM")),
            color = ReportText,
            fontWeight = FontWeight.SemiBold,
        )
        // Days with readings always have non-null figures, so toString never prints null here.
        Text(
            if (day.count == 0) stringResource(R.string.report_no_data) else stringResource(
                R.string.report_day_summary, day.count.readingsLabel(), day.avg.toString(), day.low.toString(),
                day.high.toString(), day.inRangePct.toString(),
            ),
            color = ReportMuted,
            fontSize = 13.sp,
        )
        // A line needs at least two points, so days with fewer readings get no chart.
        if (day.points.size >= 2) {
            // The day's readings across its 24 hours, on the scale of the whole report.
            val minV = (overall.low ?: 40).toFloat()
            // The vertical scale spans the whole report's low to high, or 40 to 400 when those are
            // null. The span is at least 1 so it is never zero. With a low of 70 and a high of
            // 180, a reading of 125 sits at half the height.
            val spanV = ((overall.high ?: 400) - (overall.low ?: 40)).coerceAtLeast(1).toFloat()
            Canvas(modifier = Modifier.fillMaxWidth().height(40.dp).padding(top = 6.dp)) {
                // x is the reading's share of the day's span, so a reading six hours after the day
                // start lands at a quarter of the width.
                val offsets = day.points.map { point ->
                    Offset(
                        size.width * (point.tMillis - day.startMillis) / (day.endMillisExclusive - day.startMillis),
                        size.height * (1f - (point.v - minV) / spanV),
                    )
                }
                // Consecutive points are joined in the order the cache returned them.
                offsets.zipWithNext { a, b -> drawLine(ReportBlue, a, b, strokeWidth = 2.dp.toPx()) }
            }
        }
    }
}
