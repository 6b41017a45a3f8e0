/*
 * Wraps one availability flag from donor search JSON, read through Gson.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class BloodDonorSearchAvailability(
    @SerializedName("is_available") val isAvailable: Boolean = false,
)
