/*
 * Gson request body for cancelling a session; endReason is sent as "faulty" unless the caller
 * passes another value.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class CancelSessionRequest(
    @SerializedName("profile_id")
    val profileId: String,
    @SerializedName("end_reason")
    val endReason: String = "faulty",
)
