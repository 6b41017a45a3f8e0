/*
 * Gson-mapped wrapper holding a list of LatestReading entries.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class LatestReadingResponse(
    @SerializedName("readings") val readings: List<LatestReading>
)
