/*
 * Gson-mapped owner consent holding the accepted version and the acceptance time, both nullable.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class BloodDonorOwnerConsent(
    @SerializedName("version") val version: String? = null,
    @SerializedName("accepted_at") val acceptedAt: String? = null
)
