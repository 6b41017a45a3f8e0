/*
 * Gson response from device activation giving device and session ids, status, expiry and warmup
 * start as nullable strings, plus remaining warmup seconds as a nullable Int.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class DeviceActivateResponse(
    @SerializedName("device_id")
    val deviceId: String? = null,
    @SerializedName("session_id")
    val sessionId: String? = null,
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("expires_at")
    val expiresAt: String? = null,
    @SerializedName("warmup_start_at")
    val warmupStartAt: String? = null,
    @SerializedName("warmup_remaining_seconds")
    val warmupRemainingSeconds: Int? = null
)
