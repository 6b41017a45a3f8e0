/*
 * Holds alert preferences exchanged as JSON, each property bound by @SerializedName to a
 * snake_case key. High and low readings each get their own enable flag, threshold, mode string,
 * optional schedule start and end strings and optional repeat interval. Global switches cover
 * silencing, vibration, Do Not Disturb override and the lock screen, alongside spike and drop
 * toggles.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor. Gson can then
 * build the object and keep defaults for absent keys, such as highThreshold 180 and lowThreshold
 * 70.
 */
data class AlertSettingsDto(
    @SerializedName("silence_all")
    val silenceAll: Boolean = false,
    @SerializedName("vibrate_only")
    val vibrateOnly: Boolean = false,
    @SerializedName("system_alerts_enabled")
    val systemAlertsEnabled: Boolean = true,
    @SerializedName("override_dnd")
    val overrideDnd: Boolean = false,
    @SerializedName("lock_screen_alert")
    val lockScreenAlert: Boolean = true,
    @SerializedName("high_enabled")
    val highEnabled: Boolean = true,
    @SerializedName("high_threshold")
    val highThreshold: Int = 180,
    @SerializedName("high_mode")
    val highMode: String = "BOTH",
    @SerializedName("high_schedule_start")
    val highScheduleStart: String? = null,
    @SerializedName("high_schedule_end")
    val highScheduleEnd: String? = null,
    @SerializedName("high_repeat_minutes")
    val highRepeatMinutes: Int? = null,
    @SerializedName("low_enabled")
    val lowEnabled: Boolean = true,
    @SerializedName("low_threshold")
    val lowThreshold: Int = 70,
    @SerializedName("low_mode")
    val lowMode: String = "BOTH",
    @SerializedName("low_schedule_start")
    val lowScheduleStart: String? = null,
    @SerializedName("low_schedule_end")
    val lowScheduleEnd: String? = null,
    @SerializedName("low_repeat_minutes")
    val lowRepeatMinutes: Int? = null,
    @SerializedName("spike_enabled")
    val spikeEnabled: Boolean = false,
    @SerializedName("drop_enabled")
    val dropEnabled: Boolean = false
)
