/*
 * Gson-mapped response to an OTP check, carrying the access and refresh tokens with the signed-in
 * user; expiry and the new-user flag are nullable and may be absent.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class VerifyOtpResponse(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("refresh_token")
    val refreshToken: String,
    @SerializedName("expires_in")
    val expiresIn: Int? = null,
    @SerializedName("is_new_user")
    val isNewUser: Boolean? = null,
    @SerializedName("user")
    val user: AuthUser
)
