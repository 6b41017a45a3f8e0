/*
 * Holds a minimum and a maximum value as doubles.
 */
package com.zenladex.ddot

data class GlucoseYRange(
    val min: Double,
    val max: Double
)
