package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * An item as the API returns it: what DietLogItemRequest sent, with the carbohydrates in grams.
 * Gson leaves an absent number 0.
 */
data class DietLogItemResponse(
    @SerializedName("name") val name: String,
    @SerializedName("quantity") val quantity: Double,
    @SerializedName("unit") val unit: String,
    @SerializedName("calories") val calories: Double,
    @SerializedName("carbs_g") val carbsG: Double,
)
