/*
 * Carries decoded step records and a flag saying whether more records remain.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class StepsListResponse(
    @SerializedName("records")
    val records: List<StepsRecord> = emptyList(),
    
    @SerializedName("has_more")
    val hasMore: Boolean = false
)
