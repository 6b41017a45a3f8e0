/*
 * Reduces a list of exercise log records to a count of entries plus summed minutes and calories as
 * Ints.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.ExerciseLogRecord

data class ActivityLogStats(
    val workoutCount: Int,
    val totalMinutes: Int,
    val totalCalories: Int
) {
    companion object {
        /**
         * Notes:
         * - `durationMinutes` uses ExerciseLogRecord.durationMinutes (non-null),
         *   and `totalCalories` sums ExerciseLogRecord.caloriesBurned (nullable -> 0).
         */
        fun from(records: List<ExerciseLogRecord>): ActivityLogStats {
            // Example: minutes 30, 45 and 20 with calories 200, null and 150 give 3 workouts, 95
            // minutes and 350 calories; an empty list gives all zeros.
            val count = records.size
            val minutes = records.sumOf { it.durationMinutes }
            val calories = records.sumOf { it.caloriesBurned ?: 0 }
            return ActivityLogStats(
                workoutCount = count,
                totalMinutes = minutes,
                totalCalories = calories
            )
        }
    }
}
