package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/** One BMI entry as returned by the API; height in centimetres, weight in kilograms. */
data class BmiRecord(
    @SerializedName("id") val id: String,
    @SerializedName("height_cm") val heightCm: Double,
    @SerializedName("weight_kg") val weightKg: Double,
    @SerializedName("bmi") val bmi: Double,
    @SerializedName("recorded_at") val recordedAt: String,
)
