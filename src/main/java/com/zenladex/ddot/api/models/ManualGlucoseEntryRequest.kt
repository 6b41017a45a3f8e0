package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Request body for a manual glucose entry.
 */
data class ManualGlucoseEntryRequest(
    @SerializedName("profile_id")
    val profileId: String,
    @SerializedName("glucose_mgdl")
    val glucoseMgdl: Int,
    @SerializedName("recorded_at")
    val recordedAt: String,
    @SerializedName("reading_type")
    val readingType: String,
    @SerializedName("notes")
    val notes: String? = null,
    @SerializedName("device_id")
    val deviceId: String? = null
)
