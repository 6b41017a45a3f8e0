/*
 * Holds the parsed serial and sensor code, either possibly null, plus the trimmed payload.
 */
package com.zenladex.ddot

data class Gs1ScanResult(
    val serialNumber: String?,
    val sensorCode: String?,
    val rawPayload: String
)
