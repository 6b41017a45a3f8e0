package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/** One food item of a diet log; calories in kcal. */
data class DietLogItemRequest(
    @SerializedName("name") val name: String,
    @SerializedName("quantity") val quantity: Double,
    @SerializedName("unit") val unit: String,
    @SerializedName("calories") val calories: Double,
)
