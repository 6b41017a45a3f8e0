/*
 * Gson-mapped consent text with a version, a title and a statements list that defaults to empty.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class BloodDonorConsentContent(
    @SerializedName("version") val version: String,
    @SerializedName("title") val title: String,
    @SerializedName("statements") val statements: List<String> = emptyList()
)
