/*
 * One day's step total keyed by a date string; distance in metres, calories and metadata default
 * to null.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class StepsDayPayload(
    @SerializedName("date") val date: String,
    @SerializedName("steps") val steps: Int,
    @SerializedName("distance_m") val distanceM: Int? = null,
    @SerializedName("calories") val calories: Int? = null,
    @SerializedName("metadata") val metadata: Map<String, String>? = null
)
