/*
 * Holds one store package offer as a Gson-mapped data class: each property is bound to its
 * snake_case JSON key by @SerializedName, and the optional fields carry Kotlin defaults.
 */
package com.zenladex.ddot.api.models

import com.google.gson.annotations.SerializedName

/**
 * Price and originalPrice are CgmMoneyMinor values, but the discount, savings and per-device
 * amounts are separate plain Ints that this class never derives or checks against price and
 * deviceCount, so they are used as delivered.
 */
data class CgmStorePackageCard(
    @SerializedName("id") val id: String,
    @SerializedName("code") val code: String,
    @SerializedName("title") val title: String,
    @SerializedName("subtitle") val subtitle: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("device_count") val deviceCount: Int,
    @SerializedName("duration_days") val durationDays: Int,
    @SerializedName("price") val price: CgmMoneyMinor,
    @SerializedName("original_price") val originalPrice: CgmMoneyMinor,
    @SerializedName("discount_percent") val discountPercent: Int = 0,
    @SerializedName("savings_minor") val savingsMinor: Int = 0,
    @SerializedName("exact_price_per_device_minor") val exactPricePerDeviceMinor: Int = 0,
    @SerializedName("display_price_per_device_minor") val displayPricePerDeviceMinor: Int = 0,
    @SerializedName("price_per_device_minor") val pricePerDeviceMinor: Int = 0,
    @SerializedName("features") val features: List<String> = emptyList(),
    @SerializedName("badge") val badge: String = "",
    @SerializedName("recommended") val recommended: Boolean = false,
    @SerializedName("is_available") val isAvailable: Boolean = true,
)
