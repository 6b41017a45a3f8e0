/*
 * Gson model for the reply to a manual glucose entry, reading back the stored reading under the
 * same JSON key names the request body uses.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so callers must handle any key the reply leaves out.
 */
data class ManualGlucoseEntryResponse(
    @SerializedName("reading_id")
    val readingId: String? = null,
    @SerializedName("profile_id")
    val profileId: String? = null,
    @SerializedName("glucose_mgdl")
    val glucoseMgdl: Int? = null,
    @SerializedName("recorded_at")
    val recordedAt: String? = null,
    @SerializedName("reading_type")
    val readingType: String? = null,
    @SerializedName("source")
    val source: String? = null
)
