/*
 * Turns a list of insulin logs into dashboard state by sorting them newest first, counting logs in
 * a rolling 24-hour window and a calendar seven-day window, summing doses since local midnight,
 * and formatting the newest log for display. An empty list yields the default state.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.InsulinLog

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

fun List<InsulinLog>.toInsulinDashboardState(referenceNow: Date = Date()): InsulinDashboardState {
    // Newest first; logs without a parseable time go last.
    val logs = sortedByDescending { log ->
        AppDateTime.parseApiUtc(log.injectedAt)?.time ?: Long.MIN_VALUE
    }
    val oneDayMillis = 24L * 60L * 60L * 1000L
    // A log whose time does not parse is treated as the epoch, so it falls outside every window.
    val last24h = logs.filter {
        (AppDateTime.parseApiUtc(it.injectedAt)?.time ?: 0L) >= referenceNow.time - oneDayMillis
    }
    // The seven days are subtracted in the default time zone, so across a daylight-saving change
    // the window is not exactly 168 hours.
    val sevenDayCutoff = Calendar.getInstance().run {
        time = referenceNow
        add(Calendar.DAY_OF_YEAR, -7)
        time.time
    }
    val last7d = logs.filter {
        (AppDateTime.parseApiUtc(it.injectedAt)?.time ?: 0L) >= sevenDayCutoff
    }
    // Unlike the rolling 24-hour window, today starts at local midnight: a dose at 23:00 yesterday
    // counts in logCount24h but not in todayUnits.
    val todayStart = Calendar.getInstance().run {
        time = referenceNow
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        time.time
    }
    val todayUnits = logs
        .filter { (AppDateTime.parseApiUtc(it.injectedAt)?.time ?: 0L) >= todayStart }
        .sumOf { it.doseUnits }
    // Only reached with at least one log, so hasRecentLog is true exactly when the list is
    // non-empty.
    val latest = logs.firstOrNull() ?: return InsulinDashboardState()
    // Doses of 10, 15 and 16 average 41 / 3 = 13.67, shown as "14 U".
    val averageDoseText = if (last7d.isEmpty()) {
        "—"
    } else {
        "${(last7d.sumOf { it.doseUnits }.toDouble() / last7d.size).roundToInt()} U"
    }
    return InsulinDashboardState(
        logCount24h = last24h.size,
        logCount7d = last7d.size,
        todayUnits = todayUnits,
        latestName = latest.displayTitle(),
        latestType = displayInsulinInjectionType(latest.injectionType),
        latestDoseText = "${latest.doseUnits} U",
        latestTimeText = formatInsulinTime(latest.injectedAt),
        averageDoseText = averageDoseText,
        hasRecentLog = true,
        statusTitle = insulinStatusTitle(todayUnits, last24h.size),
        actionTitle = "Log insulin"
    )
}

fun InsulinLog.displayTitle(): String =
    name?.trim().orEmpty().ifBlank { displayInsulinInjectionType(injectionType) }

/**
 * Unmatched values become sentence case, e.g. "basal_mix" gives "Basal mix".
 */
fun displayInsulinInjectionType(raw: String): String =
    when (raw.uppercase(Locale.US)) {
        "RAPID_ACTING" -> "Rapid acting"
        "REGULAR_SHORT_ACTING" -> "Short acting"
        "INTERMEDIATE_ACTING", "INTERMEDIATE" -> "Intermediate"
        "LONG_ACTING" -> "Long acting"
        "ULTRA_LONG_ACTING" -> "Ultra long acting"
        "PREMIXED" -> "Premixed"
        "RAPID_ACTING_INHALED" -> "Rapid inhaled"
        else -> raw.replace('_', ' ').lowercase(Locale.US)
            .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.US) else it.toString() }
    }

/**
 * The no-log check runs first, so 40 or more units only reads "High today" when at least one log
 * falls in the last 24 hours.
 */
fun insulinStatusTitle(todayUnits: Int, logCount24h: Int): String =
    when {
        logCount24h == 0 -> "No dose today"
        todayUnits >= 40 -> "High today"
        else -> "On track"
    }

private fun formatInsulinTime(iso: String): String {
    val date = AppDateTime.parseApiUtc(iso) ?: return "—"
    // Formats in the device's default time zone, e.g. "3:05 PM".
    return SimpleDateFormat("h:mm a", Locale.US).format(date)
}
