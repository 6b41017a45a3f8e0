/*
 * Phone number and delivery channel for requesting a one-time passcode.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * The channel defaults to "SMS", though a caller may still pass null explicitly.
 */
data class SendOtpRequest(
    @SerializedName("phone_country_code") val phoneCountryCode: String,
    @SerializedName("phone_number") val phoneNumber: String,
    @SerializedName("channel") val channel: String? = "SMS",
)
