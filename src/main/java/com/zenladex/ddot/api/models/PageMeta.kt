/*
 * Page-number paging metadata: page and limit are required, while totalEstimate is optional.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class PageMeta(
    @SerializedName("page") val page: Int,
    @SerializedName("limit") val limit: Int,
    @SerializedName("total_estimate") val totalEstimate: Int? = null
)
