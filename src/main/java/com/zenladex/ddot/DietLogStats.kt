/*
 * Folds diet log records into a meal count plus calorie and carb totals, each truncated to a whole
 * number.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.DietLogItemResponse
import com.zenladex.ddot.api.models.DietLogRecord

internal data class DietLogStats(
    val mealCount: Int,
    val totalCalories: Int,
    val totalCarbs: Int
) {
    companion object {
        fun from(records: List<DietLogRecord>): DietLogStats {
            val mealCount = records.size
            // Prefer the record's own total; otherwise sum its items
            val totalCalories = records.sumOf { record ->
                val fromSummary = record.totalCalories
                // A non-null record total wins outright: a total of 500 with items of 200 and 250
                // counts 500, not 450.
                if (fromSummary != null) fromSummary.toDouble() else record.items.sumOf { it.calories }
            }
            val allItems: List<DietLogItemResponse> = records.flatMap { it.items }
            // Carbs always sum the items, even for records whose calories came from the summary.
            val totalCarbs = allItems.sumOf { it.carbsG }
            return DietLogStats(
                mealCount = mealCount,
                totalCalories = totalCalories.toInt(),
                totalCarbs = totalCarbs.toInt()
            )
        }
    }
}
