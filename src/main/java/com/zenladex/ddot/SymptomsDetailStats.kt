/*
 * Summarizes wellness records for a symptoms detail view as counts within the last day and week,
 * the share of records reporting headache or fatigue, and the mean peak severity. Each peak comes
 * from the record's toSymptomsDashboardState() peakSeverity, which takes the larger of the two
 * severities and treats a null one as zero.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.WellnessRecord
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

internal data class SymptomsDetailStats(
    val last24Hours: Int,
    val last7Days: Int,
    val headacheRateText: String,
    val fatigueRateText: String,
    val avgPeakText: String,
) {
    companion object {
        fun from(records: List<WellnessRecord>, now: Date = Date()): SymptomsDetailStats {
            // 86,400,000 ms is one day and 604,800,000 ms is seven days.
            val dayAgo = now.time - 86_400_000L
            val weekAgo = now.time - 604_800_000L

            // Records without a parsable timestamp count as epoch 0 and fall outside both windows
            val last24  = records.count { (AppDateTime.parseApiUtc(it.recordedAt)?.time ?: 0L) >= dayAgo }
            val last7   = records.count { (AppDateTime.parseApiUtc(it.recordedAt)?.time ?: 0L) >= weekAgo }
            // An empty list returns dashes before the rate and average divisions, which would
            // otherwise divide by zero.
            if (records.isEmpty()) {
                return SymptomsDetailStats(0, 0, "—", "—", "—")
            }

            val headacheCount = records.count { it.data?.headache == true }
            val fatigueCount  = records.count { it.data?.fatigue == true }
            val peaks    = records.map { it.toSymptomsDashboardState().peakSeverity }
            val avgPeak  = peaks.sum().toDouble() / peaks.size
            // For example, 1 headache in 3 records gives 33.33, which rounds to 33%.
            val headacheRate = (headacheCount.toDouble() / records.size * 100).roundToInt()
            val fatigueRate  = (fatigueCount.toDouble()  / records.size * 100).roundToInt()

            // Locale.US keeps a dot as the decimal separator, so an average of 2.25 shows as "2.3"
            // on every device.
            return SymptomsDetailStats(
                last24Hours = last24,
                last7Days = last7,
                headacheRateText = "$headacheRate%",
                fatigueRateText = "$fatigueRate%",
                avgPeakText = String.format(Locale.US, "%.1f", avgPeak),
            )
        }
    }
}
