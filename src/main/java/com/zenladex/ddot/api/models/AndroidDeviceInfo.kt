/*
 * Describes the device in snake_case JSON; current() fills it from android.os.Build.
 */
package com.zenladex.ddot.api.models

import android.os.Build
import com.google.gson.annotations.SerializedName

data class AndroidDeviceInfo(
    @SerializedName("device_model")
    val deviceModel: String,
    @SerializedName("os")
    val os: String,
    @SerializedName("os_version")
    val osVersion: String,
    @SerializedName("app_version")
    val appVersion: String
) {
    companion object {
        /**
         * Elvis fallbacks cover null Build fields: model falls back to the device name, then
         * "Android", and release falls back to the SDK level.
         */
        fun current(): AndroidDeviceInfo = AndroidDeviceInfo(
            deviceModel = Build.MODEL ?: Build.DEVICE ?: "Android",
            os = "android",
            osVersion = Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString(),
            appVersion = "1.0"
        )
    }
}
