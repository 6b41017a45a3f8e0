/*
 * Immutable value holder for one glucose reading, with nullable fields for optional values and a
 * flag for CRC validity.
 */
package com.zenladex.ddot

data class D3NormalizedReading(
    val sequenceNo: Int,
    val recordedAt: String,
    val glucoseMgdl: Int,
    val qualityFlag: String,
    val sensorState: String,
    val isHistory: Boolean,
    val trend: Int?,
    val sensorCurrent: Int?,
    val statusCode: Int?,
    val cv: Double?,
    val crcValid: Boolean
)
