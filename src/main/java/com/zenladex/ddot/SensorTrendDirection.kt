/*
 * Enumerates three trend directions, declared in order Rising, Flat, Falling.
 */
package com.zenladex.ddot

enum class SensorTrendDirection {
    Rising,
    Flat,
    Falling,
}
