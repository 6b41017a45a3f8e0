/*
 * Gson body that marks an intake by id with a status string; takenAt is optional and defaults to
 * null.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class MarkIntakeRequest(
    @SerializedName("intake_id")
    val intakeId: String,
    @SerializedName("status")
    val status: String,
    @SerializedName("taken_at")
    val takenAt: String? = null
)
