/*
 * Request body reporting a sensor pairing status for a profile. profileId, status and reportedAt
 * are required strings. The session, failure reason, sensor running status and session start are
 * optional, and warmup duration can be sent in minutes, seconds, both or neither.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class PairingStatusRequest(
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("session_id") val sessionId: String?,
    @SerializedName("status") val status: String,
    @SerializedName("failure_reason") val failureReason: String? = null,
    @SerializedName("reported_at") val reportedAt: String,
    @SerializedName("sensor_running_status") val sensorRunningStatus: Int? = null,
    @SerializedName("session_started_at") val sessionStartedAt: String? = null,
    @SerializedName("warmup_duration_minutes") val warmupDurationMinutes: Int? = null,
    @SerializedName("warmup_duration_seconds") val warmupDurationSeconds: Int? = null
)
