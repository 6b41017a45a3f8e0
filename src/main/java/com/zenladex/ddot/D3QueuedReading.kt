/*
 * Holds one reading waiting for upload together with its device and session IDs. The bulk item it
 * builds carries every other field but not those two IDs.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.D3BulkReadingItem

/**
 * A queued glucose reading; [toBulkItem] maps it onto [D3BulkReadingItem] for bulk upload.
 */
data class D3QueuedReading(
    val deviceId: String,
    val sessionId: String,
    val sequenceNo: Int,
    val recordedAt: String,
    val glucoseMgdl: Int,
    val qualityFlag: String,
    val sensorState: String,
    val rawPayload: String?,
    val isHistory: Boolean,
    val statusCode: Int?,
    val crcValid: Boolean,
) {
    /**
     * Copies fields one-to-one without checks, so a null rawPayload or statusCode stays null.
     */
    fun toBulkItem() = D3BulkReadingItem(
        sequenceNo = sequenceNo,
        recordedAt = recordedAt,
        glucoseMgdl = glucoseMgdl,
        qualityFlag = qualityFlag,
        sensorState = sensorState,
        rawPayload = rawPayload,
        isHistory = isHistory,
        statusCode = statusCode,
        crcValid = crcValid,
    )
}
