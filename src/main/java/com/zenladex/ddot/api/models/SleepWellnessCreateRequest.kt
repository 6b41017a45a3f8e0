/*
 * Request body for one sleep entry under a profile. All seven fields lack defaults, so callers
 * supply every value, with times passed as preformatted strings.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class SleepWellnessCreateRequest(
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("recorded_at") val recordedAt: String,
    @SerializedName("sleep_time") val sleepTime: String,
    @SerializedName("wake_time") val wakeTime: String,
    @SerializedName("sleep_quality") val sleepQuality: Int,
    @SerializedName("night_awakenings") val nightAwakenings: Int,
    @SerializedName("source") val source: String
)
