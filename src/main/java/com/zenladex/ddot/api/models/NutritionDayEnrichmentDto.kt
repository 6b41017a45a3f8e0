/*
 * Carries a day's ready, pending and failed counts and a completion flag, which Gson reads from
 * snake_case keys.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class NutritionDayEnrichmentDto(
    @SerializedName("ready_count") val readyCount: Int = 0,
    @SerializedName("pending_count") val pendingCount: Int = 0,
    @SerializedName("failed_count") val failedCount: Int = 0,
    @SerializedName("is_complete") val isComplete: Boolean = true
)
