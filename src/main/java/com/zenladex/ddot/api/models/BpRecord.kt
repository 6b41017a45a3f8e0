package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/** One blood-pressure entry as returned by the API, under the keys that BpCreateRequest sends. */
data class BpRecord(
    @SerializedName("id") val id: String,
    @SerializedName("systolic_mmhg") val systolic: Int,
    @SerializedName("diastolic_mmhg") val diastolic: Int,
    @SerializedName("pulse_rate") val pulse: Int,
    @SerializedName("recorded_at") val recordedAt: String,
)
