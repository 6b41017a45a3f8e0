/*
 * Immutable integer glucose value in mg/dL, with its time as text and an optional sensor state
 * that defaults to null.
 */
package com.zenladex.ddot

internal data class SharedDisplayReading(
    val recordedAt: String,
    val glucoseMgdl: Int,
    val sensorState: String? = null
)
