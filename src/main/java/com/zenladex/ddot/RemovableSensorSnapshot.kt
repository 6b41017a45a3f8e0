/*
 * Describes a removable sensor, where only the device id and display label are never null.
 */
package com.zenladex.ddot

data class RemovableSensorSnapshot(
    val deviceId: String,
    val sessionId: String?,
    val serialNumber: String?,
    val bleIdentifier: String?,
    val displayLabel: String,
)
