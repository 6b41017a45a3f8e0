/*
 * Gson body for marking all notifications read; scope defaults to account and profileId to null.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class MarkAllNotificationsReadRequest(
    @SerializedName("scope")
    val scope: String? = "account",
    @SerializedName("profile_id")
    val profileId: String? = null
)
