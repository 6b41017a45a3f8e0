/*
 * Medication schedule made of a required type string and a list of time strings.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class MedicationFrequencyDto(
    @SerializedName("type") val type: String,
    @SerializedName("times") val times: List<String>
)
