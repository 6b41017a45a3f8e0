package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Request DTO for updating an existing insulin log.
 */
data class UpdateInsulinLogRequest(
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("injection_type")
    val injectionType: String? = null,
    @SerializedName("dose_units")
    val doseUnits: Int? = null,
    @SerializedName("remarks")
    val remarks: String? = null,
    @SerializedName("injected_at")
    val injectedAt: String? = null
)
