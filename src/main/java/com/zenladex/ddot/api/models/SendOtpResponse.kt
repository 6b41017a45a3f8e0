/*
 * Reply to an OTP send with its request id, expiry and cooldown in seconds, and an optional
 * passcode and user id.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class SendOtpResponse(
    @SerializedName("otp_request_id") val otpRequestId: String,
    @SerializedName("otp") val otp: String? = null,
    @SerializedName("expires_in_seconds") val expiresInSeconds: Int,
    @SerializedName("cooldown_seconds") val cooldownSeconds: Int,
    @SerializedName("user_id") val userId: String? = null,
)
