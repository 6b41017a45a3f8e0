/*
 * Holds the immutable text and numbers one sensor card shows; the defaults describe an empty card
 * with placeholder dashes, zero glucose and a 70 to 180 range.
 */
package com.zenladex.ddot

/**
 * As a data class, an updated card comes from copy, overriding only the fields that differ.
 */
data class HomeSensorCardState(
    val deviceLabel: String = "D3 Sensor",
    val serialNumber: String? = null,
    val statusLabel: String = "No sensor",
    val statusDetailLabel: String = "Expires in",
    val statusDetailValue: String = "--",
    val expiresIn: String = "--",
    val glucoseValue: Int = 0,
    val lastUpdateLabel: String = "Last reading",
    val lastUpdate: String = "No readings yet",
    val installedOn: String = "--",
    val installationTime: String = "--",
    val lowThreshold: Int = 70,
    val highThreshold: Int = 180,
    val trendDirection: SensorTrendDirection = SensorTrendDirection.Flat,
    val disposalMessage: String? = null
)
