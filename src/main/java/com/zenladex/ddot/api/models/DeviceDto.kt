/*
 * Holds one device record as Gson reads it from JSON, mapping snake_case keys to properties; only
 * deviceId has no default, and sessions is read from whichever of three keys is present.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Every property but deviceId is nullable, so callers must handle null for each of the others,
 * including isUnpaired and sessions.
 */
data class DeviceDto(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_model") val deviceModel: String? = null,
    @SerializedName("device_name") val deviceName: String? = null,
    @SerializedName("alias_name") val aliasName: String? = null,
    @SerializedName("serial_number") val serialNumber: String? = null,
    @SerializedName("ble_identifier") val bleIdentifier: String? = null,
    @SerializedName("is_unpaired") val isUnpaired: Boolean? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("last_reading_value") val lastReadingValue: Int? = null,
    @SerializedName("last_seen_at") val lastSeenAt: String? = null,
    @SerializedName("latest_session") val latestSession: DeviceSessionDto? = null,
    @SerializedName(value = "sessions", alternate = ["device_sessions", "all_sessions"])
    val sessions: List<DeviceSessionDto>? = emptyList()
)
