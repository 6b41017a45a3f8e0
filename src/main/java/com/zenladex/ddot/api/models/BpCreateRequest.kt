/*
 * Request body for a new blood-pressure entry. Gson writes each field under its annotated
 * snake_case key, the same keys that BpRecord reads back.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class BpCreateRequest(
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("systolic_mmhg") val systolicMmhg: Int,
    @SerializedName("diastolic_mmhg") val diastolicMmhg: Int,
    @SerializedName("pulse_rate") val pulseRate: Int,
    @SerializedName("source") val source: String,
    @SerializedName("recorded_at") val recordedAt: String,
)
