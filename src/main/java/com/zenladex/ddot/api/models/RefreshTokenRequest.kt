/*
 * The body sent to exchange a refresh token for a new session.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class RefreshTokenRequest(
    @SerializedName("refresh_token")
    val refreshToken: String
)
