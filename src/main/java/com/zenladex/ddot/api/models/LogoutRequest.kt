/*
 * Gson body for a logout call, sending the refresh token, which may be null.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class LogoutRequest(
    @SerializedName("refresh_token")
    val refreshToken: String?
)
