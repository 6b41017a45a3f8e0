/*
 * Groups chart points into one list that carries a single in-range flag.
 */
package com.zenladex.ddot

internal data class HomeGlucoseChartSegment(
    val points: List<HomeGlucoseChartPoint>,
    val isInRange: Boolean,
)
