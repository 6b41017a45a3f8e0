/*
 * Request body that sets a medication's status, with an optional end_date that defaults to null.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class MedicationStatusUpdateRequest(
    @SerializedName("status") val status: String,
    @SerializedName("end_date") val endDate: String? = null
)
