package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Intakes response that can have either an 'intakes' or a 'records' field.
 */
data class ListIntakesResponse(
    @SerializedName("intakes") val intakes: List<IntakeDto>? = null,
    @SerializedName("records") val records: List<IntakeDto>? = null
) {
    /**
     * Only null falls through: an empty intakes list still wins over records.
     */
    fun intakesList(): List<IntakeDto> = intakes ?: records ?: emptyList()
}
