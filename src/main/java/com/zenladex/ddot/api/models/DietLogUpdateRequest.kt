/*
 * Serialized by Gson under snake_case keys; mealType and items are always required, while notes
 * and recordedAt may be null.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class DietLogUpdateRequest(
    @SerializedName("meal_type") val mealType: String,
    @SerializedName("items") val items: List<DietLogItemRequest>,
    @SerializedName("notes") val notes: String?,
    @SerializedName("recorded_at") val recordedAt: String?,
)
