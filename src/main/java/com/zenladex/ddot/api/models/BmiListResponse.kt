/*
 * Holds a batch of BMI records; hasMore is null when the response leaves it out.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class BmiListResponse(
    @SerializedName("records") val records: List<BmiRecord>,
    @SerializedName("has_more") val hasMore: Boolean? = null,
)
