/*
 * Gson body for editing an exercise log; unlike the record model, calories_burned is required here
 * while notes may be null.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class ExerciseLogUpdateRequest(
    @SerializedName("exercise_type") val exerciseType: String,
    @SerializedName("duration_minutes") val durationMinutes: Int,
    @SerializedName("calories_burned") val caloriesBurned: Int,
    @SerializedName("how_you_felt") val howYouFelt: String,
    @SerializedName("notes") val notes: String?
)
