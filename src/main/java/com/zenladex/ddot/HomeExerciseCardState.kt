/*
 * Holds preformatted strings for the home exercise card, defaulting to placeholders shown when no
 * workout is logged.
 */
package com.zenladex.ddot

import androidx.compose.ui.graphics.vector.ImageVector

data class HomeExerciseCardState(
    val lastUpdateText: String = "No workouts logged",
    val workoutCount: String = "--",
    val durationMinutes: String = "--",
    val caloriesBurned: String = "--",
    val items: List<Triple<ImageVector, String, String>> = emptyList()
)
