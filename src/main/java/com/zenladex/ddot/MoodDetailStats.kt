/*
 * Summarizes a list of wellness records into counts and averages for a mood detail view. The
 * companion's from converts each record through toMoodDashboardState, then tallies mood keys and
 * collects stress and energy levels. The time windows are measured back from the supplied now,
 * which defaults to the current time.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.WellnessRecord
import java.util.Date
import java.util.Locale

data class MoodDetailStats(
    val last24Hours: Int,
    val last7Days: Int,
    val topMoodKey: String?,
    val avgStressText: String,
    val avgEnergyText: String,
) {
    companion object {
        fun from(records: List<WellnessRecord>, now: Date = Date()): MoodDetailStats {
            val dayCutoff = now.time - (24L * 60L * 60L * 1000L)
            val weekCutoff = now.time - (7L * 24L * 60L * 60L * 1000L)
            // A record whose timestamp does not parse counts as time 0, so it falls outside both
            // windows.
            val last24 = records.count { (AppDateTime.parseApiUtc(it.recordedAt)?.time ?: 0L) >= dayCutoff }
            val last7 = records.count { (AppDateTime.parseApiUtc(it.recordedAt)?.time ?: 0L) >= weekCutoff }

            if (records.isEmpty()) {
                return MoodDetailStats(
                    last24Hours = 0,
                    last7Days = 0,
                    topMoodKey = null,
                    avgStressText = "—",
                    avgEnergyText = "—",
                )
            }

            val moodCounts = linkedMapOf<String, Int>()
            val stressValues = mutableListOf<Int>()
            val energyValues = mutableListOf<Int>()

            records.forEach { record ->
                val state = record.toMoodDashboardState()
                // Normalizes keys so that "Very Happy" and "very_happy" share one bucket.
                val key = (state.moodKey ?: state.moodName)
                    .lowercase(Locale.US)
                    .replace(' ', '_')
                moodCounts[key] = (moodCounts[key] ?: 0) + 1
                state.stressLevel?.let(stressValues::add)
                state.energyLevel?.let(energyValues::add)
            }

            // On a tie the earliest inserted mood wins, since the linked map keeps first-seen
            // order.
            val topMood = moodCounts.entries.maxByOrNull { it.value }?.key
            val avgStress = if (stressValues.isEmpty()) {
                "—"
            } else {
                // For stress levels 3, 4 and 8, the average of 5.0 yields "5.0/10"; Locale.US
                // keeps the decimal point.
                String.format(Locale.US, "%.1f/10", stressValues.average())
            }
            val avgEnergy = if (energyValues.isEmpty()) {
                "—"
            } else {
                String.format(Locale.US, "%.1f/10", energyValues.average())
            }

            return MoodDetailStats(
                last24Hours = last24,
                last7Days = last7,
                topMoodKey = topMood,
                avgStressText = avgStress,
                avgEnergyText = avgEnergy,
            )
        }
    }
}
