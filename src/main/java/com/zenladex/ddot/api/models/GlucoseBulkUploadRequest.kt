/*
 * Gson request body that uploads a batch of readings, with the profile, device and session
 * identifiers sent once for the whole batch.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class GlucoseBulkUploadRequest(
    @SerializedName("profile_id")
    val profileId: String,
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("session_id")
    val sessionId: String,
    @SerializedName("readings")
    val readings: List<D3BulkReadingItem>
)
