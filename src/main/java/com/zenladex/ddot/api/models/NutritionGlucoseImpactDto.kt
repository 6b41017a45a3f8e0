package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/** Parsed `glucose_impact` object on each meal item. */
data class NutritionGlucoseImpactDto(
    @SerializedName("status") val statusRaw: String? = null,
    @SerializedName("classification") val classificationRaw: String? = null,
    @SerializedName("label") val label: String? = null,
    @SerializedName("before_mgdl") val beforeMgdl: Double? = null,
    @SerializedName("peak_mgdl") val peakMgdl: Double? = null,
    @SerializedName("rise_mgdl") val riseMgdl: Double? = null,
    @SerializedName("peak_at") val peakAt: String? = null,
    /** Minutes from meal to CGM peak. */
    @SerializedName("time_to_peak_minutes") val timeToPeakMinutes: Int? = null,
)
