/*
 * Gson request body that sets donor availability; the optional end time and unavailability reason
 * default to null.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class BloodDonorAvailabilityRequest(
    @SerializedName("is_available") val isAvailable: Boolean,
    @SerializedName("available_until") val availableUntil: String? = null,
    @SerializedName("temporary_unavailable_reason") val temporaryUnavailableReason: String? = null
)
