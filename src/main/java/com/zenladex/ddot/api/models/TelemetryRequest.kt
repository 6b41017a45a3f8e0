/*
 * Builds a device telemetry report for a profile; only profileId and reportedAt must be set, and
 * every other field, sessionId included, may be null.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class TelemetryRequest(
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("session_id") val sessionId: String?,
    @SerializedName("battery_level_percent") val batteryLevelPercent: Int? = null,
    @SerializedName("signal_strength_dbm") val signalStrengthDbm: Int? = null,
    @SerializedName("firmware_version") val firmwareVersion: String? = null,
    @SerializedName("fault_code") val faultCode: Int? = null,
    @SerializedName("reported_at") val reportedAt: String,
    @SerializedName("metadata_json") val metadataJson: String? = null
)
