/*
 * The body sent to register a push token, which carries the token along with the device's
 * platform, id, timezone, app version and locale.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class RegisterPushTokenRequest(
    @SerializedName("token")
    val token: String,
    @SerializedName("platform")
    val platform: String,
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("timezone")
    val timezone: String,
    @SerializedName("app_version")
    val appVersion: String,
    @SerializedName("locale")
    val locale: String
)
