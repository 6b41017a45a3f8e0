/*
 * One trend sample: a timestamp string paired with an integer glucose_mgdl value.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class TrendPoint(
    @SerializedName("timestamp") val timestamp: String,
    @SerializedName("glucose_mgdl") val glucoseMgdl: Int
)
