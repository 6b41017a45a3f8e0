/*
 * Turns raw step records into dashboard state and formats step counts, dates, source names and the
 * chart's y-axis maximum for display.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.StepsRecord
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun List<StepsRecord>.toStepsDashboardState(): StepsDashboardState {
    // Dates in "yyyy-MM-dd" form sort lexically in date order, so this puts the newest record
    // first.
    val sorted = sortedByDescending { it.date }
    val latestSource = sorted.firstOrNull()?.source?.let { formatStepsSource(it) }
    // A missing or blank source on the newest record falls back to "Health Connect".
    val sourceText = latestSource?.takeIf { it.isNotBlank() } ?: "Health Connect"
    return StepsDashboardState(
        sourceText = sourceText,
        recentRecords = sorted,
    )
}

fun formatStepsFullCount(steps: Int): String = DecimalFormat("#,###").format(steps)

fun shortWeekday(dateString: String): String {
    val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dateString) ?: return "—"
    return SimpleDateFormat("EEE", Locale.US).format(parsed)
}

fun dayMonthLabel(dateString: String): String {
    val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dateString) ?: return "—"
    return SimpleDateFormat("M/d", Locale.US).format(parsed)
}

private fun formatStepsSource(raw: String): String {
    return when (raw.uppercase(Locale.US)) {
        "HEALTH_CONNECT", "ANDROID_HEALTH" -> "Health Connect"
        "APPLE_HEALTH", "IOS_HEALTH" -> "Apple Health"
        else -> raw
            .replace('_', ' ')
            .lowercase(Locale.US)
            .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.US) else it.toString() }
    }
}

fun stepsChartYMax(data: List<StepsBarDatum>): Int {
    val maxSteps = data.maxOfOrNull { it.steps } ?: 0
    // Empty data, or data with no positive value, gets a fixed 6000 ceiling.
    if (maxSteps <= 0) return 6000
    val step = 2000
    // Rounds up to the next multiple of 2000: 4500 gives 6000, while 4000 stays 4000.
    return ((maxSteps + step - 1) / step) * step
}
