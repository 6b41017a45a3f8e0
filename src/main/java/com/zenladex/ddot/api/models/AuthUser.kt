/*
 * Holds a user id and a phone number split into country code and number, read from snake_case JSON
 * keys.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class AuthUser(
    @SerializedName("id") val id: String,
    @SerializedName("phone_country_code") val phoneCountryCode: String,
    @SerializedName("phone_number") val phoneNumber: String
)
