/*
 * Carries one symptom entry for a profile as JSON; Gson maps each property to the snake_case key
 * named in its annotation.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class SymptomsWellnessCreateRequest(
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("recorded_at") val recordedAt: String,
    @SerializedName("headache") val headache: Boolean,
    @SerializedName("fatigue") val fatigue: Boolean,
    @SerializedName("symptom_severity") val symptomSeverity: Int,
    @SerializedName("source") val source: String
)
