/*
 * Gson-mapped donor location that can hold coordinates, postal fields such as pincode, city, state
 * and country, or both, along with accuracy, source and precision mode.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable and defaults to null, so a caller can fill in any subset.
 */
data class BloodDonorLocationInput(
    @SerializedName("latitude") val latitude: Double? = null,
    @SerializedName("longitude") val longitude: Double? = null,
    @SerializedName("pincode") val pincode: String? = null,
    @SerializedName("city") val city: String? = null,
    @SerializedName("state") val state: String? = null,
    @SerializedName("country") val country: String? = null,
    @SerializedName("accuracy_meters") val accuracyMeters: Double? = null,
    @SerializedName("source") val source: String? = null,
    @SerializedName("precision_mode") val precisionMode: String? = null
)
