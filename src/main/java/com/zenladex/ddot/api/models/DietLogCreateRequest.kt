/*
 * Request body for one meal's diet log: meal type, items, notes, source and time. notes is
 * nullable but has no default, so callers must pass it explicitly.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class DietLogCreateRequest(
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("meal_type") val mealType: String,
    @SerializedName("items") val items: List<DietLogItemRequest>,
    @SerializedName("notes") val notes: String?,
    @SerializedName("source") val source: String,
    @SerializedName("recorded_at") val recordedAt: String,
)
