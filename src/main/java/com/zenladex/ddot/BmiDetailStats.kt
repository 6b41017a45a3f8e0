/*
 * Summarizes BMI records for a detail screen. It averages BMI, weight and height, and counts the
 * records dated within 30 days before now. An empty list gives a dash, null averages and a count
 * of "0".
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.BmiRecord
import java.util.Date
import java.util.Locale

internal data class BmiDetailStats(
    val avgBmiText: String,
    val avgWeightKg: Double?,
    val avgHeightCm: Double?,
    val last30DaysText: String,
) {
    companion object {
        fun from(records: List<BmiRecord>, now: Date = Date()): BmiDetailStats {
            if (records.isEmpty()) {
                return BmiDetailStats(
                    avgBmiText = "—",
                    avgWeightKg = null,
                    avgHeightCm = null,
                    last30DaysText = "0",
                )
            }

            val avgBmi = records.map(BmiRecord::bmi).average()
            val avgWeight = records.map(BmiRecord::weightKg).average()
            val avgHeight = records.map(BmiRecord::heightCm).average()
            // 30 days in milliseconds is 2,592,000,000, subtracted from now to get the cutoff.
            val cutoffMs = now.time - 30L * 24L * 60L * 60L * 1000L
            val last30 = records.count { rec ->
                val d = AppDateTime.parseApiUtc(rec.recordedAt)?.time ?: 0L
                d >= cutoffMs
            }

            return BmiDetailStats(
                avgBmiText = "%.1f".format(Locale.US, avgBmi),
                avgWeightKg = avgWeight,
                avgHeightCm = avgHeight,
                last30DaysText = last30.toString(),
            )
        }
    }
}
