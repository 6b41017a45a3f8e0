/*
 * Holds one report day's index, time window, reading count, optional statistics and plotted
 * points.
 */
package com.zenladex.ddot

data class ReportDayUi(
    val dayIndex: Int,
    val startMillis: Long,
    val endMillisExclusive: Long,
    val count: Int,
    val high: Int?,
    val low: Int?,
    val avg: Int?,
    val inRangePct: Int?,
    val points: List<ReportPoint>,
)
