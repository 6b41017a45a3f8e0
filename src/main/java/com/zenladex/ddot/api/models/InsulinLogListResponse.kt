/*
 * Gson-mapped list of insulin log records, with a has_more flag alongside.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class InsulinLogListResponse(
    @SerializedName("records") val records: List<InsulinLog>,
    @SerializedName("has_more") val hasMore: Boolean = false
)
