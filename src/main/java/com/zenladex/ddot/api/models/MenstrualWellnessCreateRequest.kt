/*
 * Gson request body for creating a menstrual wellness entry, each property sent under its
 * snake_case key.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * No property has a default, so callers must supply every value.
 */
data class MenstrualWellnessCreateRequest(
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("recorded_at") val recordedAt: String,
    @SerializedName("period_started") val periodStarted: Boolean,
    @SerializedName("flow") val flow: String,
    @SerializedName("pain_level") val painLevel: Int,
    @SerializedName("source") val source: String
)
