package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Request body for provisioning a D3 sensor for a profile.
 *
 * The sensor identifiers are all optional.
 */
data class D3PasswordProvisionRequest(
    @SerializedName("profile_id")
    val profileId: String,
    @SerializedName("session_id")
    val sessionId: String? = null,
    @SerializedName("serial_number")
    val serialNumber: String? = null,
    @SerializedName("qr_payload")
    val qrPayload: String? = null,
    @SerializedName("ble_identifier")
    val bleIdentifier: String? = null,
    @SerializedName("device_model")
    val deviceModel: String? = "D3",
    @SerializedName("idempotency_key")
    val idempotencyKey: String? = null,
)
