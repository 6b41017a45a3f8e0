/*
 * Holds the display values for the home blood sugar card, with defaults that show an empty card:
 * no data, the H4 range, dashes for each statistic and a prompt to add a first reading.
 */
package com.zenladex.ddot

/**
 * alertRangeText is built once from the literals 70 and 180, not from lowThreshold and
 * highThreshold, so a copy that changes the thresholds must also pass matching text.
 */
data class HomeBloodSugarCardState(
    val hasData: Boolean = false,
    val selectedRange: GlucoseChartRange = GlucoseChartRange.H4,
    val alertRangeText: String = formatBloodSugarAlertRange(70, 180),
    val highThreshold: Int = 180,
    val lowThreshold: Int = 70,
    val chartWindowStartMillis: Long = 0L,
    val chartWindowEndMillis: Long = 0L,
    val chartPoints: List<HomeGlucoseChartPoint> = emptyList(),
    val chartValues: List<Float> = emptyList(),
    val chartLabels: List<String> = emptyList(),
    val averageGlucose: String = "--",
    val timeInRangePercent: String = "--",
    val highestValue: String = "--",
    val highestTime: String = "--",
    val lowestValue: String = "--",
    val lowestTime: String = "--",
    val footerText: String = "Add your first blood sugar reading to see trends.",
    val chartEvents: List<HomeGlucoseChartEvent> = emptyList(),
)

/** The subtitle under the card title, e.g. "Alert range 70–180 mg/dL". */
internal fun formatBloodSugarAlertRange(low: Int, high: Int): String = "Alert range $low–$high mg/dL"
