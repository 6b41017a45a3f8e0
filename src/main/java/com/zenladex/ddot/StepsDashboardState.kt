/*
 * Holds step records, ordered newest first when built by toStepsDashboardState, and derives each
 * period's total, subtitle and chart bars from them. The displayedSteps and bar functions all read
 * the same recentRecords list. Nothing here sorts, so the results depend on that incoming order.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.StepsRecord
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class StepsDashboardState(
    val sourceText: String = "Health Connect",
    val actionTitle: String = "Sync from Health Connect",
    val recentRecords: List<StepsRecord> = emptyList(),
) {
    val todaySteps: Int
        get() {
            // The current device date is formatted as a "yyyy-MM-dd" string and matched by string
            // equality. If no record matches, the first record is used instead, and an empty list
            // gives 0.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            return recentRecords.firstOrNull { it.date == today }?.steps
                ?: recentRecords.firstOrNull()?.steps
                ?: 0
        }

    /**
     * This counts the first 7 records, not 7 calendar days, so gaps in the data stretch the range.
     */
    val weekSteps: Int
        get() = recentRecords.take(7).sumOf { it.steps }

    val monthSteps: Int
        get() = recentRecords.take(30).sumOf { it.steps }

    fun displayedSteps(period: StepsPeriod): Int =
        when (period) {
            StepsPeriod.Today -> todaySteps
            StepsPeriod.Week -> weekSteps
            StepsPeriod.Month -> monthSteps
        }

    fun periodSubtitle(period: StepsPeriod): String =
        when (period) {
            StepsPeriod.Today ->
                SimpleDateFormat("EEEE, MMM d", Locale.US).format(Date())

            StepsPeriod.Week -> "Last 7 days"
            StepsPeriod.Month -> "Last 30 days"
        }

    fun weekBarData(): List<StepsBarDatum> =
        recentRecords.take(7).reversed().map { record ->
            StepsBarDatum(
                id = record.date,
                label = shortWeekday(record.date),
                steps = record.steps,
            )
        }

    fun monthBarData(): List<StepsBarDatum> {
        val recent = recentRecords.take(30).reversed()
        if (recent.isEmpty()) return emptyList()
        // Six days per bar is the target. For example, 30 records give buckets of 5 and 6 bars,
        // and 20 records give buckets of 3 and 7 bars, the last holding 2. Fewer than 12 records
        // give a bucket of 1, so each record gets its own bar.
        val bucket = maxOf(recent.size / 6, 1)
        return recent.chunked(bucket).mapIndexed { index, chunk ->
            StepsBarDatum(
                id = "m$index",
                label = dayMonthLabel(chunk.first().date),
                steps = chunk.sumOf(StepsRecord::steps),
            )
        }
    }
}
