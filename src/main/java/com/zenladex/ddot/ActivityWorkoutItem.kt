/*
 * Holds one workout entry's id, type, duration in minutes and optional calories.
 */
package com.zenladex.ddot

data class ActivityWorkoutItem(
    val id: String,
    val exerciseType: String,
    val typeName: String,
    val durationMinutes: Int,
    val calories: Int?
)
