/*
 * Gson response with nullable message and id strings from JSON.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class DeleteInsulinLogResponse(
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("id")
    val id: String? = null
)
