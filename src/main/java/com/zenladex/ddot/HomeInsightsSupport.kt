/*
 * Turns raw glucose readings into the Home Insights card state, then derives messages, attention
 * flags, advice text and HbA1c labels from that state. buildHomeInsightsCardState filters,
 * de-duplicates and sorts the readings. It then slices them into 4-hour, 14-day and 30-day windows
 * and summarises each with toHomeInsightsSummary; computeHomeInsightsDayMarks adds per-local-day
 * time-in-range marks. The message, flag and band functions compare the 14-day summary and the
 * current glucose against the alert thresholds, or map an estimated HbA1c onto fixed cut-offs.
 * Time-in-range bounds fall back to 70 and 180 mg/dL when no alert thresholds are supplied.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.ServerTimeProvider
import com.zenladex.ddot.api.models.GlucoseReading
import java.util.Calendar
import java.util.Locale

// Logic for the Home Insights card: summarising readings, estimating HbA1c,
// marking per-day time-in-range, generating insight messages, and the
// diabetes-risk band.

private const val InsightsTirHigh = 180
private const val InsightsTirLow = 70
/**
 * Readings below 20 mg/dL are discarded before any statistic, so they never reach averages, counts
 * or day marks.
 */
private const val MinValidGlucoseMgdl = 20

internal fun buildHomeInsightsCardState(
    readings: List<GlucoseReading>,
    currentGlucose: Int,
    alertLow: Int?,
    alertHigh: Int?,
    effectiveShortWindowDeviceId: String?,
    nowMillis: Long = ServerTimeProvider.trustedCurrentTimeMillis()
): HomeInsightsCardState {
    // The cleaned list is shared by every window and both day-mark grids, so each summary sees the
    // same de-duplicated, time-sorted data.
    val deduped = readings
        .asSequence()
        .filter { it.glucoseMgdl >= MinValidGlucoseMgdl }
        .mapNotNull { reading ->
            val recordedAtMillis = AppDateTime.parseApiUtc(reading.recordedAt)?.time ?: return@mapNotNull null
            // Readings up to one minute ahead of now are kept, and anything later is dropped.
            if (recordedAtMillis > nowMillis + 60_000L) return@mapNotNull null
            TimedGlucoseReading(reading = reading, recordedAtMillis = recordedAtMillis)
        }
        // Same device, same minute and same value count as one reading.
        .distinctBy { "${it.reading.deviceId.lowercase(Locale.US)}|${it.recordedAtMillis / 60_000L}|${it.reading.glucoseMgdl}" }
        .sortedBy { it.recordedAtMillis }
        .toList()

    val window4hStart = nowMillis - (4 * 60 * 60 * 1000L)
    val window14dStart = nowMillis - (14L * 24 * 60 * 60 * 1000L)
    val window30dStart = nowMillis - (30L * 24 * 60 * 60 * 1000L)

    // A blank device id is treated like null, meaning no device filter.
    val activeDeviceId = effectiveShortWindowDeviceId?.takeIf { it.isNotBlank() }
    val recent4hForActiveDevice = deduped.filter {
        it.recordedAtMillis in window4hStart..nowMillis &&
            (activeDeviceId == null || it.reading.deviceId == activeDeviceId)
    }
    // If the active device has nothing in the last 4 hours, readings from all devices in that
    // window are used instead.
    val recent4h = recent4hForActiveDevice.ifEmpty {
        deduped.filter { it.recordedAtMillis in window4hStart..nowMillis }
    }

    // Windows end at nowMillis inclusive. Readings within the one-minute future allowance are left
    // out of these summaries but can still land in today's day mark.
    val recent14d = deduped.filter { it.recordedAtMillis in window14dStart..nowMillis }
    val recent30d = deduped.filter { it.recordedAtMillis in window30dStart..nowMillis }
    // User alert thresholds replace the defaults, so time in range and the high and low counts
    // follow the user's own limits.
    val tirLow = alertLow ?: InsightsTirLow
    val tirHigh = alertHigh ?: InsightsTirHigh

    return HomeInsightsCardState(
        summary14d = recent14d.toHomeInsightsSummary(tirLow = tirLow, tirHigh = tirHigh),
        summary4h = recent4h.toHomeInsightsSummary(tirLow = tirLow, tirHigh = tirHigh),
        summary30d = recent30d.toHomeInsightsSummary(tirLow = tirLow, tirHigh = tirHigh),
        dayMarks14d = computeHomeInsightsDayMarks(
            readings = deduped,
            nowMillis = nowMillis,
            dayCount = 14,
            tirLow = tirLow,
            tirHigh = tirHigh
        ),
        dayMarks30d = computeHomeInsightsDayMarks(
            readings = deduped,
            nowMillis = nowMillis,
            dayCount = 30,
            tirLow = tirLow,
            tirHigh = tirHigh
        ),
        highReadingsCount14d = recent14d.count { it.reading.glucoseMgdl > tirHigh },
        lowReadingsCount14d = recent14d.count { it.reading.glucoseMgdl < tirLow },
        currentGlucose = currentGlucose,
        alertLow = alertLow,
        alertHigh = alertHigh
    )
}

/**
 * Messages are appended in a fixed order: 14-day findings first, then at most one current-state
 * message, with Neutral only as a fallback.
 */
internal fun generateHomeInsightMessages(state: HomeInsightsCardState): List<HomeInsightMessageKey> {
    val messages = mutableListOf<HomeInsightMessageKey>()
    val currentHigh = state.isCurrentHigh()
    val currentLow = state.isCurrentLow()
    val summary14d = state.summary14d

    if (summary14d != null) {
        // GreatJob is withheld while the current value is outside the alert limits, even if the
        // 14-day range is good.
        if (summary14d.timeInRangePercent >= 80.0 && !currentHigh && !currentLow) {
            messages += HomeInsightMessageKey.GreatJob
        }
        if (summary14d.estimatedHba1c >= 7.0) {
            messages += HomeInsightMessageKey.Hba1cHigh
        }
        // Fewer than 200 readings in 14 days is roughly under 14 a day.
        if (summary14d.readingsCount < 200) {
            messages += HomeInsightMessageKey.ReadsLow
        }
        if (summary14d.highValue >= 250) {
            messages += HomeInsightMessageKey.SpikeHigh
        }
        // Both ends are inclusive, so a low of exactly 70 counts as a spike.
        if (summary14d.lowValue in 1..70) {
            messages += HomeInsightMessageKey.SpikeLow
        }
        if (summary14d.timeInRangePercent < 70.0) {
            messages += HomeInsightMessageKey.Last14dTirLow
        }
    }

    when {
        // If both checks hold, for example with alertLow at or above alertHigh, only HighNow is
        // added.
        currentHigh -> messages += HomeInsightMessageKey.HighNow
        currentLow -> messages += HomeInsightMessageKey.LowNow
    }

    if (messages.isEmpty()) {
        messages += HomeInsightMessageKey.Neutral
    }
    return messages
}

/**
 * A missing 14-day summary counts as 100%, so having no history alone never triggers attention.
 */
internal fun HomeInsightsCardState.needsAttention(): Boolean =
    (summary14d?.timeInRangePercent ?: 100.0) < 70.0 || isCurrentHigh() || isCurrentLow()

/**
 * A current value of zero or below is treated as no reading. The threshold is inclusive, so with
 * alertHigh 180 a value of 180 counts as high.
 */
internal fun HomeInsightsCardState.isCurrentHigh(): Boolean =
    alertHigh?.let { high -> currentGlucose > 0 && currentGlucose >= high } == true

internal fun HomeInsightsCardState.isCurrentLow(): Boolean =
    alertLow?.let { low -> currentGlucose > 0 && currentGlucose <= low } == true

/**
 * Returns null rather than false when there are no 4-hour readings, so callers can tell no data
 * apart from a bad window.
 */
internal fun HomeInsightsCardState.is4hGood(): Boolean? {
    val summary4h = summary4h ?: return null
    return summary4h.timeInRangePercent >= 70.0 && !isCurrentHigh() && !isCurrentLow()
}

internal fun diabetesRiskBand(summary30d: HomeInsightsSummary?): HomeInsightsDiabetesRiskBand? {
    val a1c = summary30d?.estimatedHba1c ?: return null
    // A non-positive estimate is treated as no data.
    if (a1c <= 0.0) return null
    return when {
        // Cut-offs are inclusive lower bounds: 6.0 gives Prediabetes and 6.5 gives Diabetes.
        a1c >= 6.5 -> HomeInsightsDiabetesRiskBand.Diabetes
        a1c >= 5.7 -> HomeInsightsDiabetesRiskBand.Prediabetes
        else -> HomeInsightsDiabetesRiskBand.Normal
    }
}

private fun List<TimedGlucoseReading>.toHomeInsightsSummary(
    tirLow: Int = InsightsTirLow,
    tirHigh: Int = InsightsTirHigh
): HomeInsightsSummary? {
    if (isEmpty()) return null

    // Example: a mean of 154 mg/dL gives an estimated HbA1c of (154 + 46.7) / 28.7 ≈ 6.99.
    val avg = sumOf { it.reading.glucoseMgdl }.toDouble() / size.toDouble()
    val high = maxByOrNull { it.reading.glucoseMgdl }
    val low = minByOrNull { it.reading.glucoseMgdl }
    val tirCount = count { it.reading.glucoseMgdl in tirLow..tirHigh }
    // Example: 120 of 150 readings inside tirLow..tirHigh gives 80.0%.
    val tirPercent = (tirCount.toDouble() / size.toDouble()) * 100.0
    // Estimated HbA1c (%) from the mean glucose in mg/dL.
    val estimatedA1c = (avg + 46.7) / 28.7

    return HomeInsightsSummary(
        avgGlucose = avg,
        timeInRangePercent = tirPercent,
        highValue = high?.reading?.glucoseMgdl ?: 0,
        highRecordedAt = high?.reading?.recordedAt,
        lowValue = low?.reading?.glucoseMgdl ?: 0,
        lowRecordedAt = low?.reading?.recordedAt,
        estimatedHba1c = estimatedA1c,
        readingsCount = size
    )
}

/**
 * Returns exactly dayCount marks, ordered from oldest to today, and includes days without
 * readings.
 */
private fun computeHomeInsightsDayMarks(
    readings: List<TimedGlucoseReading>,
    nowMillis: Long,
    dayCount: Int,
    tirLow: Int = InsightsTirLow,
    tirHigh: Int = InsightsTirHigh
): List<HomeInsightsDayMark> {
    if (dayCount <= 0) return emptyList()

    // Calendar.getInstance uses the device's default time zone, so day boundaries are local
    // midnights, not UTC.
    val todayCal = Calendar.getInstance().apply {
        timeInMillis = nowMillis
        startOfLocalDay()
    }
    val todayStart = todayCal.timeInMillis
    val firstDayCal = (todayCal.clone() as Calendar).apply {
        // With dayCount 14 this steps back 13 days, making today the 14th and last day.
        add(Calendar.DAY_OF_YEAR, -(dayCount - 1))
        // The step is normalised to midnight again so a daylight-saving change cannot shift the
        // start off midnight.
        startOfLocalDay()
    }
    val firstDayStart = firstDayCal.timeInMillis

    // Keys are local-midnight millis, which must equal the dayStart values computed in the output
    // loop for lookups to match.
    val grouped = linkedMapOf<Long, DayBucket>()
    readings.forEach { timed ->
        val dayCal = Calendar.getInstance().apply {
            timeInMillis = timed.recordedAtMillis
            startOfLocalDay()
        }
        val dayStart = dayCal.timeInMillis
        // Readings outside the first-day-to-today span are skipped; the 30-day grid therefore
        // takes older readings than the 14-day one.
        if (dayStart < firstDayStart || dayStart > todayStart) return@forEach
        val bucket = grouped.getOrPut(dayStart) { DayBucket() }
        bucket.total++
        if (timed.reading.glucoseMgdl in tirLow..tirHigh) {
            bucket.inRange++
        }
    }

    // Each day is rebuilt from firstDayCal, so keys line up with the grouping even across
    // daylight-saving changes.
    return (0 until dayCount).map { offset ->
        val dayCal = (firstDayCal.clone() as Calendar).apply {
            add(Calendar.DAY_OF_YEAR, offset)
            startOfLocalDay()
        }
        val dayStart = dayCal.timeInMillis
        val bucket = grouped[dayStart]
        if (bucket == null || bucket.total <= 0) {
            HomeInsightsDayMark(
                dayStartMillis = dayStart,
                tirPercent = null,
                hasData = false
            )
        } else {
            HomeInsightsDayMark(
                dayStartMillis = dayStart,
                tirPercent = (bucket.inRange.toDouble() / bucket.total.toDouble()) * 100.0,
                hasData = true
            )
        }
    }
}

/**
 * Only the time of day is cleared; the date and time zone stay as they are.
 */
private fun Calendar.startOfLocalDay() {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

/**
 * Low is checked before high, and both are checked before the time-in-range advice.
 */
internal fun insightsFoodHelpMessage(state: HomeInsightsCardState): String = when {
    state.isCurrentLow() -> "Your sugar looks low right now. Consider banana or watermelon."
    state.isCurrentHigh() -> "Your sugar looks high right now. Avoid sweets and sugary foods for now."
    state.tirIsLow ->
        "Your time in range is below 70%. Focus on balanced meals and steady routines."
    else -> "Keep up balanced meals and stay consistent with your monitoring routine."
}

/**
 * These cut-offs match diabetesRiskBand: 5.7 shows Elevated and 6.5 shows High.
 */
internal fun hba1cStatusLabel(a1c: Double): String = when {
    a1c <= 0.0 -> "No data"
    a1c < 5.7 -> "Excellent"
    a1c < 6.5 -> "Elevated"
    else -> "High"
}
