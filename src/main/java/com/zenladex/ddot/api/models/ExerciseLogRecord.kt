package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/** One exercise session record as returned by the API */
data class ExerciseLogRecord(
    @SerializedName("id") val id: String,
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("logged_at") val loggedAt: String,
    @SerializedName("exercise_type") val exerciseType: String,
    @SerializedName("duration_minutes") val durationMinutes: Int,
    @SerializedName("calories_burned") val caloriesBurned: Int? = null,
    @SerializedName("how_you_felt") val howYouFelt: String,
    @SerializedName("notes") val notes: String? = null,
    @SerializedName("created_by_user_id") val createdByUserId: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null
)
