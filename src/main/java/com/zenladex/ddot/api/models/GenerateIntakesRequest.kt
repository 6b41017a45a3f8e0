/*
 * Gson request body carrying the number of days to generate intakes for.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class GenerateIntakesRequest(
    @SerializedName("days") val days: Int
)
