/*
 * Holds one diet log entry read from JSON, with Gson's SerializedName mapping snake_case keys such
 * as recorded_at and total_calories onto Kotlin properties.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * In Kotlin code only id, profileId, mealType and recordedAt must be passed; items defaults to an
 * empty list and the remaining fields to null.
 */
data class DietLogRecord(
    @SerializedName("id") val id: String,
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("meal_type") val mealType: String,
    @SerializedName("items") val items: List<DietLogItemResponse> = emptyList(),
    @SerializedName("total_calories") val totalCalories: Double? = null,
    @SerializedName("notes") val notes: String? = null,
    @SerializedName("source") val source: String? = null,
    @SerializedName("recorded_at") val recordedAt: String,
    @SerializedName("created_by_user_id") val createdByUserId: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
)
