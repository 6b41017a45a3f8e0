package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * One sensor session of a device. Times are the API's UTC strings; every field may be absent.
 */
data class DeviceSessionDto(
    @SerializedName("session_id") val sessionId: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("activated_at") val activatedAt: String? = null,
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("is_primary") val isPrimary: Boolean? = null,
)
