/*
 * Gson-mapped owner availability flag that defaults to false when built in Kotlin.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class BloodDonorOwnerAvailability(
    @SerializedName("is_available") val isAvailable: Boolean = false
)
