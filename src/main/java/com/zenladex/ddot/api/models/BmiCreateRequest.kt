/*
 * Carries one BMI measurement to send, with height in centimetres, weight in kilograms, a source
 * label, a recording time and optional string metadata.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class BmiCreateRequest(
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("height_cm") val heightCm: Double,
    @SerializedName("weight_kg") val weightKg: Double,
    @SerializedName("source") val source: String,
    @SerializedName("recorded_at") val recordedAt: String,
    @SerializedName("metadata") val metadata: Map<String, String>? = null,
)
