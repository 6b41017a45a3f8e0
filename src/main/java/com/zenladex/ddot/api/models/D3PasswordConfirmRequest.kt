package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Request body confirming that the D3 password was applied for a profile.
 */
data class D3PasswordConfirmRequest(
    @SerializedName("profile_id")
    val profileId: String,
    @SerializedName("session_id")
    val sessionId: String? = null,
    @SerializedName("reported_at")
    val reportedAt: String? = null,
)
