/*
 * Gson model of a session-cancel reply; a missing key leaves its field null.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class CancelSessionResponse(
    @SerializedName("session_id") val sessionId: String? = null,
    @SerializedName("status") val status: String? = null,
)
