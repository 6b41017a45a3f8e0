/*
 * Wraps the device list under the JSON key devices, defaulting to empty.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class DeviceListResponse(
    @SerializedName("devices") val devices: List<DeviceDto> = emptyList()
)
