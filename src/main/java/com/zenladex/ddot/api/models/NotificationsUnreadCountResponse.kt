/*
 * Gson model of unread notification counts: an overall total plus account and profile counts.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class NotificationsUnreadCountResponse(
    @SerializedName("total") val total: Int = 0,
    @SerializedName("account") val account: Int = 0,
    @SerializedName("profile") val profile: Int = 0,
)
