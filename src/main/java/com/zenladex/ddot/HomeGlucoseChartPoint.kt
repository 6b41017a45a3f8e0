/*
 * One glucose chart point: a millisecond time, a float value and the raw `recordedAt` text.
 */
package com.zenladex.ddot

data class HomeGlucoseChartPoint(
    val timeMillis: Long,
    val value: Float,
    val recordedAt: String,
)
