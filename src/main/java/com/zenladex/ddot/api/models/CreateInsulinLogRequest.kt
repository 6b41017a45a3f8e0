/*
 * Request body for creating an insulin log entry, serialized by Gson under snake_case keys.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Only name has a default; remarks is nullable but must still be passed.
 */
data class CreateInsulinLogRequest(
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("name") val name: String? = null,
    @SerializedName("injection_type") val injectionType: String,
    @SerializedName("dose_units") val doseUnits: Int,
    @SerializedName("remarks") val remarks: String?,
    @SerializedName("source") val source: String,
    @SerializedName("injected_at") val injectedAt: String
)
