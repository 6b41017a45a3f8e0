package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Verify OTP request
 */
data class VerifyOtpRequest(
    @SerializedName("phone_country_code")
    val phoneCountryCode: String,
    @SerializedName("phone_number")
    val phoneNumber: String,
    @SerializedName("otp")
    val otp: String,
    @SerializedName("device_info_json")
    val deviceInfo: AndroidDeviceInfo?
)
