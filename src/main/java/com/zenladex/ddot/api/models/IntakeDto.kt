/*
 * Gson-mapped medication intake entry: the medication, its scheduled time, a status string and an
 * optional taken time, as returned by ListIntakesResponse.intakesList.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class IntakeDto(
    @SerializedName("id") val id: String,
    @SerializedName("medication_id") val medicationId: String,
    @SerializedName("medication_name") val medicationName: String? = null,
    @SerializedName("scheduled_at") val scheduledAt: String,
    @SerializedName("status") val status: String,
    @SerializedName("taken_at") val takenAt: String? = null
)
