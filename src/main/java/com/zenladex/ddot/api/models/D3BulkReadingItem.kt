package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Single reading item in a bulk submission request.
 *
 * Field notes:
 * - [rawPayload]: raw payload as a string, optional.
 * - [isHistory]: `true` when the reading is a history reading, `false` otherwise.
 */
data class D3BulkReadingItem(
    @SerializedName("sequence_no") val sequenceNo: Int,
    @SerializedName("recorded_at") val recordedAt: String,
    @SerializedName("glucose_mgdl") val glucoseMgdl: Int,
    @SerializedName("quality_flag") val qualityFlag: String,
    @SerializedName("sensor_state") val sensorState: String,
    @SerializedName("battery_level") val batteryLevel: Int? = null,
    @SerializedName("signal_strength") val signalStrength: Int? = null,
    @SerializedName("raw_payload") val rawPayload: String? = null,
    @SerializedName("is_history") val isHistory: Boolean,
    @SerializedName("trend") val trend: Int? = null,
    @SerializedName("sensor_current") val sensorCurrent: Int? = null,
    @SerializedName("status_code") val statusCode: Int? = null,
    @SerializedName("cv") val cv: Double? = null,
    @SerializedName("crc_valid") val crcValid: Boolean,
)
