/*
 * Request body for activating a device, written by Gson under snake_case keys. Profile, activation
 * method, serial number and activated_at must be supplied; the rest default to D3 model and name,
 * MANUAL source, android platform, version 1.0, or null.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * activationSource is typed Any?, so Gson serializes it by its runtime type.
 */
data class DeviceActivateRequest(
    @SerializedName("profile_id")
    val profileId: String,
    @SerializedName("activation_method")
    val activationMethod: String,
    @SerializedName("serial_number")
    val serialNumber: String,
    @SerializedName("device_model")
    val deviceModel: String = "D3",
    @SerializedName("device_name")
    val deviceName: String? = "D3",
    @SerializedName("activation_source")
    val activationSource: Any? = "MANUAL",
    @SerializedName("activated_at")
    val activatedAt: String,
    @SerializedName("expires_at")
    val expiresAt: String? = null,
    @SerializedName("qr_payload")
    val qrPayload: String? = null,
    @SerializedName("ble_identifier")
    val bleIdentifier: String? = null,
    @SerializedName("app_platform")
    val appPlatform: String? = "android",
    @SerializedName("app_version")
    val appVersion: String? = "1.0",
    @SerializedName("timezone_offset")
    val timezoneOffset: Int? = null
)
