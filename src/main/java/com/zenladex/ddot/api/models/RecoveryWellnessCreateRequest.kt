/*
 * Request body for creating a recovery wellness entry; every field is non-null, so Gson writes all
 * seven keys.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class RecoveryWellnessCreateRequest(
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("recorded_at") val recordedAt: String,
    @SerializedName("work_hours") val workHours: Int,
    @SerializedName("sitting_hours") val sittingHours: Int,
    @SerializedName("mental_exhaustion") val mentalExhaustion: Int,
    @SerializedName("water_intake_liters") val waterIntakeLiters: Double,
    @SerializedName("source") val source: String
)
