/*
 * Pairs an event id and type with its time in milliseconds.
 */
package com.zenladex.ddot

data class HomeGlucoseChartEvent(
    val id: String,
    val type: HomeGlucoseChartEventType,
    val timeMillis: Long,
)
