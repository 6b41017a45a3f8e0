/*
 * Pairs a glucose reading with its recorded time in milliseconds.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.GlucoseReading

internal data class TimedGlucoseReading(
    val reading: GlucoseReading,
    val recordedAtMillis: Long
)
