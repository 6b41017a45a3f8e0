package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * expiresIn is in seconds.
 */
data class RefreshTokenResponse(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("refresh_token")
    val refreshToken: String,
    @SerializedName("expires_in")
    val expiresIn: Long
)
