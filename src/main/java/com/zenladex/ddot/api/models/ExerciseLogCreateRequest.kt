/*
 * Exercise log entry serialized by Gson with snake_case keys; only notes is nullable, and duration
 * and calories are whole numbers.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class ExerciseLogCreateRequest(
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("logged_at") val loggedAt: String,
    @SerializedName("exercise_type") val exerciseType: String,
    @SerializedName("duration_minutes") val durationMinutes: Int,
    @SerializedName("calories_burned") val caloriesBurned: Int,
    @SerializedName("how_you_felt") val howYouFelt: String,
    @SerializedName("notes") val notes: String?,
)
