/*
 * Gson wrapper for the list of wellness records found under the "records" key.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class WellnessListResponse(
    @SerializedName("records")
    val records: List<WellnessRecord> = emptyList()
)
