/*
 * Gson model of one glucose sample, holding its time and its value in mg/dL.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class GlucoseReading(
    @SerializedName("recorded_at")
    val recordedAt: String,
    @SerializedName("glucose_mgdl")
    val glucoseMgdl: Int,
    @SerializedName("quality_flag")
    val qualityFlag: String? = null,
    @SerializedName("sensor_state")
    val sensorState: String? = null,
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("session_id")
    val sessionId: String? = null
)
