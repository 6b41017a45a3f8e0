/*
 * Display row for one reading, holding its id, integer value, the recorded time as text and the id
 * of the source device.
 */
package com.zenladex.ddot

data class ReadingRowUi(
    val id: String,
    val value: Int,
    val recordedAt: String,
    val deviceId: String,
)
