/*
 * Summarizes wellness records for the sleep detail view. It counts records inside two recent
 * windows by their parsed UTC time, then averages duration, quality and wakeups from each record's
 * dashboard state.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.WellnessRecord
import java.util.Date
import java.util.Locale

internal data class SleepDetailStats(
    val last24Hours: Int,
    val last7Days: Int,
    val avgDurationText: String,
    val avgQualityText: String,
    val avgWakeupsText: String
) {
    companion object {
        fun from(records: List<WellnessRecord>, now: Date = Date()): SleepDetailStats {
            val payloads = records.map { it.toSleepDashboardState() }
            // Windows are in milliseconds, 24 hours being 86,400,000.
            val oneDayAgo = now.time - 24 * 60 * 60 * 1000L
            val sevenDaysAgo = now.time - 7 * 24 * 60 * 60 * 1000L
            // A recordedAt that fails to parse counts as time 0, which falls outside both windows.
            val last24Hours = records.count { (AppDateTime.parseApiUtc(it.recordedAt)?.time ?: 0L) >= oneDayAgo }
            val last7Days = records.count { (AppDateTime.parseApiUtc(it.recordedAt)?.time ?: 0L) >= sevenDaysAgo }

            fun average(values: List<Int>): String {
                if (values.isEmpty()) return "—"
                // Integer division truncates: 400 and 401 minutes average to 400.
                return SleepDashboardPresentation.formatMinutes(values.sum() / values.size)
            }

            // Zero durations, the default, are left out of the average.
            val durations = payloads.map { it.durationMinutes }.filter { it > 0 }
            val qualities = payloads.mapNotNull { it.sleepQuality }
            // Unfiltered, so a record showing 0 wakeups still counts toward the average.
            val wakeups = payloads.map { it.nightWakeupsCount }

            return SleepDetailStats(
                last24Hours = last24Hours,
                last7Days = last7Days,
                avgDurationText = average(durations),
                avgQualityText = if (qualities.isEmpty()) "—" else {
                    "%.1f/10".format(Locale.US, qualities.sum().toDouble() / qualities.size)
                },
                avgWakeupsText = if (wakeups.isEmpty()) "—" else {
                    "%.1f".format(Locale.US, wakeups.sum().toDouble() / wakeups.size)
                }
            )
        }
    }
}
