/*
 * Describes one page of nutrition meal records for a profile, with a cursor string and a hasMore
 * flag for paging; every field except records is nullable.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class NutritionMealsListResponse(
    @SerializedName("profile_id")
    val profileId: String? = null,
    @SerializedName("records")
    val records: List<NutritionMealListItemDto> = emptyList(),
    @SerializedName("cursor")
    val cursor: String? = null,
    @SerializedName("has_more")
    val hasMore: Boolean? = null,
    @SerializedName("computation_version")
    val computationVersion: String? = null
)
