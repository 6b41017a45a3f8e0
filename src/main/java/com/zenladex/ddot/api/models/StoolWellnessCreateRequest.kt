package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Request body for creating a stool wellness entry.
 */

data class StoolWellnessCreateRequest(
    @SerializedName("profile_id")
    val profileId: String,

    @SerializedName("recorded_at")
    val recordedAt: String,

    @SerializedName("source")
    val source: String,

    @SerializedName("timezone")
    val timezone: String?,

    @SerializedName("consistency")
    val consistency: String,

    @SerializedName("color")
    val color: String,

    @SerializedName("pain_level")
    val painLevel: Int,

    @SerializedName("urgency")
    val urgency: String,

    @SerializedName("notes")
    val notes: String?
)
