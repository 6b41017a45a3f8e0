/*
 * Summarises wellness records into display values for a bowel log: counts in the last 24 hours and
 * 7 days, average pain, how many records rate as normal, and the most frequent colour and urgency
 * keys.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.WellnessRecord
import java.util.Date
import java.util.Locale

data class BowelLogStats(
    val last24Hours: Int,
    val last7Days: Int,
    val averagePain: String,
    val normalStatus: String,
    val commonColorKey: String?,
    val typicalUrgencyKey: String?,
) {
    companion object {
        fun from(records: List<WellnessRecord>, now: Date = Date()): BowelLogStats {
            // Records whose timestamp fails to parse drop out of both window counts but still feed
            // pain, normal status and the most-common keys.
            val parsed = records.mapNotNull { r ->
                AppDateTime.parseApiUtc(r.recordedAt)?.let { r to it }
            }
            val day = now.time - 24L * 60 * 60 * 1000
            val week = now.time - 7L * 24 * 60 * 60 * 1000
            // Only records that carry a pain level are averaged, and with none the text is a dash.
            val pains = records.mapNotNull { it.data?.painLevel }
            // A missing pain level is judged as 0 here.
            val normal = records.count { r ->
                bowelOverallStatus(r.data?.painLevel ?: 0, r.data?.urgency) == "Normal"
            }
            // Windows also accept entries up to one minute after now
            return BowelLogStats(
                last24Hours = parsed.count { (_, d) ->
                    val t = d.time
                    // With now at 12:00:00, an entry at 12:00:30 counts but one at 12:01:30 does
                    // not.
                    t in day..(now.time + 60_000)
                },
                last7Days = parsed.count { (_, d) ->
                    val t = d.time
                    t in week..(now.time + 60_000)
                },
                averagePain = if (pains.isEmpty()) "—" else "%.1f".format(Locale.US, pains.average()),
                normalStatus = if (records.isEmpty()) "—" else "$normal/${records.size}",
                commonColorKey = records.mapNotNull { it.data?.color }.mostCommon(),
                typicalUrgencyKey = records.mapNotNull { it.data?.urgency }.mostCommon(),
            )
        }
    }
}
