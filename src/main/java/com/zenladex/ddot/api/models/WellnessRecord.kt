/*
 * Gson-mapped wellness entry tied to a profile, holding its kind, when it was recorded, and
 * optional source, payload and audit fields.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Timestamps and the timezone stay raw strings, so callers must parse them; only id, profileId,
 * kind and recordedAt are declared non-null.
 */
data class WellnessRecord(
    @SerializedName("id")
    val id: String,
    @SerializedName("profile_id")
    val profileId: String,
    @SerializedName("kind")
    val kind: String,
    @SerializedName("recorded_at")
    val recordedAt: String,
    @SerializedName("source")
    val source: String? = null,
    @SerializedName("timezone")
    val timezone: String? = null,
    @SerializedName("data")
    val data: WellnessRecordData? = null,
    @SerializedName("created_by_user_id")
    val createdByUserId: String? = null,
    @SerializedName("created_at")
    val createdAt: String? = null,
    @SerializedName("updated_at")
    val updatedAt: String? = null
)
