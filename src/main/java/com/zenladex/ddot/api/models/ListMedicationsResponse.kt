/*
 * Gson model for a medication-list reply, mapping the JSON medications array to MedicationDto
 * items.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class ListMedicationsResponse(
    @SerializedName("medications")
    val medications: List<MedicationDto>
)
