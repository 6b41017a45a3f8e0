/*
 * Gson-mapped record of a consent decision, with a nullable version string.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class BloodDonorConsentAcceptance(
    @SerializedName("accepted") val accepted: Boolean,
    @SerializedName("version") val version: String?
)
