/*
 * Gson request body for creating a mood wellness entry, each property sent under the snake_case
 * key in its annotation.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Every property is required, since none has a default.
 */
data class MoodWellnessCreateRequest(
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("recorded_at") val recordedAt: String,
    @SerializedName("mood") val mood: String,
    @SerializedName("stress_level") val stressLevel: Int,
    @SerializedName("energy_level") val energyLevel: Int,
    @SerializedName("cravings") val cravings: String,
    @SerializedName("source") val source: String
)
