package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Steps aggregated by day source.
 */
data class StepsBulkRequest(
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("source") val source: String,
    @SerializedName("days") val days: List<StepsDayPayload>
)
