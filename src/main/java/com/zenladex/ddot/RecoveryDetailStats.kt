/*
 * Summarizes wellness records as display strings: how many fall within 24 hours of now, and
 * average work, sitting, water and mental-exhaustion values, each with one decimal in US format,
 * or a dash when no record has that field.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.WellnessRecord
import java.util.Date
import java.util.Locale

internal data class RecoveryDetailStats(
    val last24Hours: Int,
    val avgWorkText: String,
    val avgSittingText: String,
    val avgWaterText: String,
    val avgMentalText: String,
) {
    companion object {
        fun from(records: List<WellnessRecord>, now: Date = Date()): RecoveryDetailStats {
            // 86,400,000 ms is 24 hours; a record counts when its parsed time is at or after this
            // cutoff.
            val dayAgo = now.time - 86_400_000L
            // An unparseable recordedAt is treated as time 0, which falls before the cutoff.
            val last24 = records.count { record ->
                (AppDateTime.parseApiUtc(record.recordedAt)?.time ?: 0L) >= dayAgo
            }
            if (records.isEmpty()) {
                return RecoveryDetailStats(
                    last24Hours = 0,
                    avgWorkText = "—",
                    avgSittingText = "—",
                    avgWaterText = "—",
                    avgMentalText = "—",
                )
            }
            // Records without data or without a field are dropped, so averages may cover different
            // record counts.
            val works = records.mapNotNull { it.data?.workHours }
            val sits = records.mapNotNull { it.data?.sittingHours }
            val waters = records.mapNotNull { it.data?.waterIntakeLiters }
            val mentals = records.mapNotNull { it.data?.mentalExhaustion }
            return RecoveryDetailStats(
                last24Hours = last24,
                avgWorkText = avgHours(works),
                avgSittingText = avgHours(sits),
                avgWaterText = avgLiters(waters),
                avgMentalText = avgScore(mentals),
            )
        }

        private fun avgHours(values: List<Int>): String {
            if (values.isEmpty()) return "—"
            // Dividing as Double keeps the fraction: 7 and 8 hours give "7.5h".
            val avg = values.sum().toDouble() / values.size
            return String.format(Locale.US, "%.1fh", avg)
        }

        private fun avgLiters(values: List<Double>): String {
            if (values.isEmpty()) return "—"
            return String.format(Locale.US, "%.1fL", values.sum() / values.size)
        }

        private fun avgScore(values: List<Int>): String {
            if (values.isEmpty()) return "—"
            // Scores 6, 7 and 9 give 22/3 ≈ 7.33, shown as "7.3/10".
            return String.format(Locale.US, "%.1f/10", values.sum().toDouble() / values.size)
        }
    }
}
