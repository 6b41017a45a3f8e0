package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Insulin log record.
 */
data class InsulinLog(
    @SerializedName("id") val id: String,
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("name") val name: String? = null,
    @SerializedName("injection_type") val injectionType: String,
    @SerializedName("dose_units") val doseUnits: Int,
    @SerializedName("remarks") val remarks: String? = null,
    @SerializedName("source") val source: String? = null,
    @SerializedName("injected_at") val injectedAt: String,
    @SerializedName("created_by_user_id") val createdByUserId: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null
)
