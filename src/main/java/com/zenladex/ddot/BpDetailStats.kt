/*
 * Builds blood pressure summary text from records: whole-number averages of systolic, diastolic
 * and pulse, plus how many records fall within the last 30 days.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.BpRecord
import java.util.Date

data class BpDetailStats(
    val avgSystolicText: String,
    val avgDiastolicText: String,
    val avgPulseText: String,
    val last30Days: Int,
) {
    companion object {
        fun from(records: List<BpRecord>, now: Date = Date()): BpDetailStats {
            // An empty list gives dashes and a zero count instead of averaging nothing.
            if (records.isEmpty()) return BpDetailStats("—", "—", "—", 0)
            // toInt truncates, so an average of 121.8 shows as 121.
            val avgSys = records.map { it.systolic }.average().toInt()
            val avgDia = records.map { it.diastolic }.average().toInt()
            val avgPulse = records.map { it.pulse }.average().toInt()
            val monthAgo = now.time - 30L * 24 * 60 * 60 * 1000
            // An unparseable timestamp counts as time 0, so it falls outside the 30 days.
            return BpDetailStats(
                avgSystolicText = avgSys.toString(),
                avgDiastolicText = avgDia.toString(),
                avgPulseText = avgPulse.toString(),
                last30Days = records.count { r ->
                    (AppDateTime.parseApiUtc(r.recordedAt)?.time ?: 0L) >= monthAgo
                },
            )
        }
    }
}
