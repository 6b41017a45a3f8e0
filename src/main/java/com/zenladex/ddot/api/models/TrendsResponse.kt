/*
 * Wraps trend samples in points, which defaults to an empty list rather than null.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class TrendsResponse(
    @SerializedName("points") val points: List<TrendPoint> = emptyList()
)
