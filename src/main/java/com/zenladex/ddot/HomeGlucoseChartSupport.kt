/*
 * Turns glucose readings and logged events into data the home chart can draw. Readings over a
 * per-range point budget are thinned by time spacing, keeping the first and last reading. Points
 * are split into separate line runs wherever a time gap exceeds the range's threshold. Insulin,
 * medication, urine and bowel entries are filtered to a time window and merged into one
 * time-ordered list. Time parsing is passed in by the caller, and any stamp it cannot parse is
 * dropped. The Y-axis functions compute padded bounds from the data and target band, then tick
 * values that start and end on those bounds.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.GlucoseReading
import com.zenladex.ddot.api.models.InsulinLog
import com.zenladex.ddot.api.models.IntakeDto
import com.zenladex.ddot.api.models.WellnessRecord
import kotlin.math.ceil
import kotlin.math.floor

/** 相鄰兩點時間差超過此值（毫秒）時斷開折線。 */
fun chartLineGapMsForRange(range: GlucoseChartRange): Long =
    when (range) {
        GlucoseChartRange.H4 -> Long.MAX_VALUE // 4h 永遠不斷線（全資料連續顯示）
        GlucoseChartRange.H8 -> Long.MAX_VALUE // 8h 永遠不斷線（全資料連續顯示）
        // H12 breaks on gaps longer than 10,800,000 ms (3 h), and H24 on gaps longer than
        // 5,400,000 ms (90 min).
        GlucoseChartRange.H12 -> 3 * 60 * 60 * 1000L
        GlucoseChartRange.H24 -> 90 * 60 * 1000L
    }


fun shouldBreakGlucoseChartLine(
    gapMs: Long,
    range: GlucoseChartRange = GlucoseChartRange.H24,
): Boolean {
    // The test is strictly greater, so a gap exactly at the threshold stays joined; with
    // Long.MAX_VALUE no gap can exceed it, so H4 and H8 never break.
    return gapMs > chartLineGapMsForRange(range)
}

/** 圖表最多繪製的點數。 */
const val ChartDrawPointLimit = 800

/**
 * 超過 [maxPoints] 時依時間排序，以（總時間跨度 / (maxPoints - 1)，至少 1 分鐘）作為間距稀疏化。
 * 確保保留起訖點；無法解析時間的讀數會被略過。
 */
fun downsampleChartReadingsPreservingCadence(
    readings: List<GlucoseReading>,
    maxPoints: Int = ChartDrawPointLimit,
    parseTime: (String) -> Long?,
): List<GlucoseReading> {
    // The short path returns the input list as given, unsorted and with unparseable stamps still
    // in it; only the thinning path sorts and filters.
    if (readings.size <= maxPoints) return readings
    val withTime = readings.mapNotNull { r ->
        val t = parseTime(r.recordedAt) ?: return@mapNotNull null
        t to r
    }.sortedBy { it.first }
    // If dropping unparseable readings brings the count within budget, the sorted list is returned
    // without thinning.
    if (withTime.size <= maxPoints) return withTime.map { it.second }
    val first = withTime.first().first
    val last = withTime.last().first
    val totalSpan = (last - first).coerceAtLeast(1L)
    // Example: a 24 h span of 86,400,000 ms with 800 points gives 86,400,000 / 799 = 108,135 ms
    // between kept readings; a 2 h span would give about 9,000 ms, which is raised to the 60,000
    // ms floor.
    val targetGap = (totalSpan / (maxPoints - 1).coerceAtLeast(1)).coerceAtLeast(60_000L)
    val result = ArrayList<GlucoseReading>(maxPoints)
    var lastKeptTime = Long.MIN_VALUE
    // The pass is greedy: a reading is kept only if it falls at least targetGap after the last
    // kept reading, while index 0 and the last index are always kept.
    withTime.forEachIndexed { index, (time, reading) ->
        val shouldKeep = index == 0 || index == withTime.lastIndex ||
            lastKeptTime == Long.MIN_VALUE || time - lastKeptTime >= targetGap
        if (shouldKeep) {
            result.add(reading)
            lastKeptTime = time
        }
    }
    if (result.lastOrNull() != withTime.last().second) {
        result.add(withTime.last().second)
    }
    return result
}

fun splitGlucosePointsByTimeGap(
    points: List<HomeGlucoseChartPoint>,
    range: GlucoseChartRange,
): List<List<HomeGlucoseChartPoint>> {
    if (points.isEmpty()) return emptyList()
    // Sorting makes each gap a gap between chronological neighbours; points with equal times have
    // a zero gap and stay in the same run.
    val sorted = points.sortedBy { it.timeMillis }
    val segments = mutableListOf<MutableList<HomeGlucoseChartPoint>>()
    var current = mutableListOf(sorted.first())
    for (i in 1 until sorted.size) {
        val prev = sorted[i - 1]
        val curr = sorted[i]
        if (shouldBreakGlucoseChartLine(curr.timeMillis - prev.timeMillis, range)) {
            segments.add(current)
            current = mutableListOf(curr)
        } else {
            current.add(curr)
        }
    }
    // The open run is always added at the end, so any non-empty input gives at least one non-empty
    // segment.
    segments.add(current)
    return segments
}

fun glucoseChartMaxPoints(range: GlucoseChartRange): Int =
    when (range) {
        // These are per-range point budgets; H24 uses the shared limit of 800.
        GlucoseChartRange.H4 -> 240
        GlucoseChartRange.H8 -> 400
        GlucoseChartRange.H12 -> 500
        GlucoseChartRange.H24 -> ChartDrawPointLimit
    }


/** 彙整視窗內的胰島素、已服藥、排尿與排便事件，依時間排序，供 Canvas 錨定標記。 */
fun buildHomeGlucoseChartEvents(
    insulinLogs: List<InsulinLog>,
    intakes: List<IntakeDto>,
    urineRecords: List<WellnessRecord> = emptyList(),
    bowelRecords: List<WellnessRecord> = emptyList(),
    windowStartMillis: Long,
    windowEndMillis: Long,
    parseTime: (String?) -> Long?,
): List<HomeGlucoseChartEvent> {
    // An empty or inverted window yields no events.
    if (windowEndMillis <= windowStartMillis) return emptyList()
    val insulinEvents = insulinLogs.mapNotNull { log ->
        eventOrNull(
            id = "insulin-${log.id}",
            type = HomeGlucoseChartEventType.Insulin,
            stamp = log.injectedAt,
            windowStartMillis = windowStartMillis,
            windowEndMillis = windowEndMillis,
            parseTime = parseTime,
        )
    }
    // Only intakes counted as taken appear. The stamp prefers a non-blank takenAt and otherwise
    // uses scheduledAt, so a TAKEN status with a blank takenAt is placed at the scheduled time.
    val medicationEvents = intakes
        .filter { it.isTakenForChart() }
        .mapNotNull { intake ->
            eventOrNull(
                id = "med-${intake.id}",
                type = HomeGlucoseChartEventType.Medication,
                stamp = intake.takenAt?.takeIf { it.isNotBlank() } ?: intake.scheduledAt,
                windowStartMillis = windowStartMillis,
                windowEndMillis = windowEndMillis,
                parseTime = parseTime,
            )
        }
    val urineEvents = urineRecords.mapNotNull { record ->
        eventOrNull(
            id = "urine-${record.id}",
            type = HomeGlucoseChartEventType.Urine,
            stamp = record.recordedAt,
            windowStartMillis = windowStartMillis,
            windowEndMillis = windowEndMillis,
            parseTime = parseTime,
        )
    }
    val bowelEvents = bowelRecords.mapNotNull { record ->
        eventOrNull(
            id = "bowel-${record.id}",
            type = HomeGlucoseChartEventType.Bowel,
            stamp = record.recordedAt,
            windowStartMillis = windowStartMillis,
            windowEndMillis = windowEndMillis,
            parseTime = parseTime,
        )
    }
    // Type prefixes keep ids distinct across sources that share a numeric id. Because sortedBy is
    // stable, events at the same time stay in insulin, medication, urine, bowel order.
    return (insulinEvents + medicationEvents + urineEvents + bowelEvents)
        .sortedBy { it.timeMillis }
}

private fun eventOrNull(
    id: String,
    type: HomeGlucoseChartEventType,
    stamp: String?,
    windowStartMillis: Long,
    windowEndMillis: Long,
    parseTime: (String?) -> Long?,
): HomeGlucoseChartEvent? {
    val time = parseTime(stamp) ?: return null
    // Both window bounds are inclusive.
    if (time < windowStartMillis || time > windowEndMillis) return null
    return HomeGlucoseChartEvent(id, type, time)
}

/**
 * An intake counts as taken if takenAt is non-blank or the status matches TAKEN in any letter
 * case, such as "taken".
 */
fun IntakeDto.isTakenForChart(): Boolean =
    !takenAt.isNullOrBlank() || status.equals("TAKEN", ignoreCase = true)

/** 依資料與目標範圍計算 Y 軸上下限。 */
fun dynamicGlucoseYRange(
    values: List<Double>,
    defaultMin: Double = 60.0,
    defaultMax: Double = 220.0,
    targetLow: Double? = null,
    targetHigh: Double? = null,
): GlucoseYRange {
    // The target-based top adds 40 and rounds up to a multiple of 10, so 180 gives 220 and 185
    // gives 230.
    val yMax = targetHigh?.let { ceil((it + 40.0) / 10.0) * 10.0 } ?: defaultMax
    if (values.isEmpty()) {
        return GlucoseYRange(defaultMin, maxOf(defaultMax, yMax))
    }
    val rawMin = values.min()
    val rawMax = values.max()
    // Example: readings 70 to 300 give range 230, padding 27.6 and step 50, since the maximum is
    // over 250. The upper bound is then ceil(327.6 / 50) * 50 = 350.
    val range = maxOf(rawMax - rawMin, 20.0)
    val topPadding = maxOf(range * 0.12, 20.0)
    val tickStep = if (rawMax > 250) 50.0 else 20.0
    var lower = defaultMin
    if (rawMin < lower) {
        // The lower bound only drops below defaultMin when the data does. Subtracting 1 leaves
        // headroom: 55 gives 50, 50 gives 40, and the result never goes below 0.
        lower = maxOf(0.0, floor((rawMin - 1) / 10.0) * 10.0)
    }
    if (targetLow != null && targetLow < lower) {
        lower = maxOf(0.0, floor(targetLow / 10.0) * 10.0)
    }
    val upper = maxOf(
        ceil((rawMax + topPadding) / tickStep) * tickStep,
        maxOf(defaultMax, yMax),
    )
    // If defaults push upper to or below lower, upper is set one tick step above lower so the span
    // stays positive.
    val adjustedUpper = if (upper <= lower) lower + tickStep else upper
    return GlucoseYRange(lower, adjustedUpper)
}

/** 產生 Y 軸刻度（預設最多 12 個），並確保包含上下限。 */
fun dynamicGlucoseYAxisMarks(
    yMin: Double,
    yMax: Double,
    maxMarks: Int = 12,
): List<Double> {
    val span = yMax - yMin
    if (span <= 0.0) return listOf(yMin, yMax)
    // This counts step multiples from the first one at or above yMin up to yMax, using a 1e-9
    // tolerance for floating drift.
    fun tickCount(step: Double): Int {
        var count = 0
        var value = ceil(yMin / step) * step
        while (value <= yMax + 1e-9) {
            count += 1
            value += step
        }
        return count
    }
    var step = when {
        span <= 200.0 -> 20.0
        span <= 400.0 -> 50.0
        else -> 100.0
    }
    // The step grows 20, 25, 50, 100, 150 and so on until the ticks fit or the step passes twice
    // the span. Example: 60 to 220 with step 20 gives 9 ticks, which is kept.
    while (tickCount(step) > maxMarks) {
        step = when {
            step < 25.0 -> 25.0
            step < 50.0 -> 50.0
            step < 100.0 -> 100.0
            else -> step + 50.0
        }
        if (step > span * 2.0) break
    }
    val values = mutableListOf<Double>()
    var value = ceil(yMin / step) * step
    while (value <= yMax + 1e-9) {
        values.add(value)
        value += step
    }
    // Bounds that are not step multiples are added at the ends, so 55 to 230 with step 20 gives
    // 55, 60, … 220, 230 with uneven end spacing.
    if (values.firstOrNull() != yMin) values.add(0, yMin)
    if (values.lastOrNull() != yMax) values.add(yMax)
    return values.distinct()
}
