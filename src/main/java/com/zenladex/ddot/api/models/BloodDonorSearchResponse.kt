/*
 * Wraps the donor search result list; the Kotlin default is an empty list.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class BloodDonorSearchResponse(
    @SerializedName("results") val results: List<BloodDonorSearchResult> = emptyList(),
)
