/*
 * Turns exercise log records into the activity dashboard state: it sorts them newest first, totals
 * minutes and calories, builds the labels, and maps the newest records to display items named by
 * displayExerciseTypeName.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.ExerciseLogRecord

import java.util.Locale

fun List<ExerciseLogRecord>.toActivityDashboardState(): ActivityDashboardState {
    if (isEmpty()) {
        return ActivityDashboardState()
    }

    // A record whose loggedAt fails to parse gets Long.MIN_VALUE, so it sorts after every dated
    // record.
    val sortedWorkouts = sortedByDescending { exercise ->
        AppDateTime.parseApiUtc(exercise.loggedAt)?.time ?: Long.MIN_VALUE
    }

    val totalMinutes = sortedWorkouts.sumOf { it.durationMinutes }
    // A missing calorie value counts as zero.
    val totalCalories = sortedWorkouts.sumOf { it.caloriesBurned ?: 0 }

    val label = if (sortedWorkouts.size == 1) {
        "1 workout logged this week"
    } else {
        "${sortedWorkouts.size} workouts logged this week"
    }

    val activeMinutesLabel = if (totalMinutes > 0) {
        "$totalMinutes min"
    } else {
        "—"
    }

    // Only the first four sorted records, the most recent, become workout items, while the count
    // and totals cover the whole list.
    return ActivityDashboardState(
        label,
        activeMinutesLabel,
        sortedWorkouts.size,
        totalMinutes,
        totalCalories,
        sortedWorkouts.take(4).map { exercise ->
            ActivityWorkoutItem(
                exercise.id,
                exercise.exerciseType,
                displayExerciseTypeName(exercise.exerciseType),
                exercise.durationMinutes,
                exercise.caloriesBurned,
            )
        },
        true,
    )
}

/**
 * Any code not listed is made readable, so "WEIGHT_LIFTING" becomes "Weight lifting".
 */
fun displayExerciseTypeName(raw: String): String = when (raw.uppercase(Locale.US)) {
    "WALKING" -> "Walking"
    "RUNNING" -> "Running"
    "CYCLING" -> "Cycling"
    "GYM_WORKOUT" -> "Gym workout"
    "YOGA" -> "Yoga"
    "SWIMMING" -> "Swimming"
    "OTHER" -> "Other"
    else -> raw.replace('_', ' ').lowercase(Locale.US).replaceFirstChar {
        if (it.isLowerCase()) it.titlecase(Locale.US) else it.toString()
    }
}
