/*
 * Gson model of a CGM entitlement package; a missing key leaves null or zero despite non-null
 * types.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

data class CgmEntitlementPackageInfo(
    @SerializedName("code") val code: String,
    @SerializedName("title") val title: String,
    @SerializedName("device_count") val deviceCount: Int,
    @SerializedName("duration_days") val durationDays: Int,
)
