/*
 * Holds the server's reply to a telemetry report; both fields default to null when the reply lacks
 * them.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class TelemetryResponse(
    @SerializedName("acknowledged") val acknowledged: Boolean? = null,
    @SerializedName("reported_at") val reportedAt: String? = null
)
