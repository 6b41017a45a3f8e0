/*
 * Asks to unpair a profile's device; reason is sent as sensor_failed unless the caller gives
 * another.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class UnpairDeviceRequest(
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("reason") val reason: String = "sensor_failed"
)
