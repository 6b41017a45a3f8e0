/*
 * Gson-mapped glucose reading for one device: integer mg/dL value, timestamp string, and optional
 * quality and sensor-state strings.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class LatestReading(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("recorded_at") val recordedAt: String,
    @SerializedName("glucose_mgdl") val glucoseMgdl: Int,
    @SerializedName("quality_flag") val qualityFlag: String? = null,
    @SerializedName("sensor_state") val sensorState: String? = null
)
