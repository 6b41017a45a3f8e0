/*
 * Immutable dashboard snapshot whose defaults describe the empty state: zero counts and totals, no
 * workouts, hasWorkouts false.
 */
package com.zenladex.ddot

data class ActivityDashboardState(
    val subtitleText: String = "High Intensity Training for daily Strength",
    val headlineMinutes: String = "—",
    val workoutCount: Int = 0,
    val totalMinutes: Int = 0,
    val totalCalories: Int = 0,
    val recentWorkouts: List<ActivityWorkoutItem> = emptyList(),
    val hasWorkouts: Boolean = false
)
