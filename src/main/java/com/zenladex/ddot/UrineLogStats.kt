/*
 * Summarizes wellness records into counts and typical values. Records whose recordedAt parses are
 * counted in a 24-hour window and a 7-day window, each ending one minute after now. The color,
 * smell and urgency keys and the average frequency are taken from every record's data.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.WellnessRecord
import java.util.Date
import java.util.Locale

internal data class UrineLogStats(
    val last24Hours: Int,
    val last7Days: Int,
    val commonColorKey: String?,
    val commonSmellKey: String?,
    val typicalUrgencyKey: String?,
    val averageTimes: String
) {
    companion object {
        fun from(
            records: List<WellnessRecord>,
            now: Date = Date(),
        ): UrineLogStats {
            // Records whose timestamp does not parse are left out of the two window counts only.
            val dated = records.mapNotNull { record ->
                AppDateTime.parseApiUtc(record.recordedAt)?.let { record to it }
            }
            val dayAgo = now.time - 24 * 60 * 60 * 1000L
            val weekAgo = now.time - 7 * 24 * 60 * 60 * 1000L
            // Both ranges are inclusive and end 60,000 ms after now, so a timestamp up to one
            // minute in the future is still counted.
            val futureSkew = now.time + 60_000L
            return UrineLogStats(
                last24Hours = dated.count { (_, date) -> date.time in dayAgo..futureSkew },
                last7Days = dated.count { (_, date) -> date.time in weekAgo..futureSkew },
                commonColorKey = records.mapNotNull { it.data?.color }.mostCommon(),
                commonSmellKey = records.mapNotNull { it.data?.smell }.mostCommon(),
                typicalUrgencyKey = records.mapNotNull { it.data?.urgency }.mostCommon(),
                averageTimes = records.mapNotNull { it.data?.frequency }
                    .takeIf { it.isNotEmpty() }
                    ?.average()
                    ?.let { String.format(Locale.US, "%.1f x", it) }
                    ?: "—",
            )
        }
    }
}
