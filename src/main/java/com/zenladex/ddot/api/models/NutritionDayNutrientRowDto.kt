/*
 * Describes one nutrient row for a day as Gson reads it: the consumed amount, a single target or
 * min and max bounds, a unit and a percent. Status and tone are kept as raw strings and may be
 * null.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class NutritionDayNutrientRowDto(
    @SerializedName("key") val key: String,
    @SerializedName("label") val label: String,
    @SerializedName("consumed") val consumed: Double = 0.0,
    @SerializedName("target") val target: Double? = null,
    @SerializedName("target_min") val targetMin: Double? = null,
    @SerializedName("target_max") val targetMax: Double? = null,
    @SerializedName("unit") val unit: String = "",
    @SerializedName("percent") val percent: Double? = null,
    @SerializedName("status") val statusRaw: String? = null,
    @SerializedName("display_tone") val displayToneRaw: String? = null,
)
