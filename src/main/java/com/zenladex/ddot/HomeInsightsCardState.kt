/*
 * Holds home insights data with empty defaults, so partially loaded states stay valid; the derived
 * flags are recomputed from the fields on each read.
 */
package com.zenladex.ddot

data class HomeInsightsCardState(
    val summary14d: HomeInsightsSummary? = null,
    val summary4h: HomeInsightsSummary? = null,
    val summary30d: HomeInsightsSummary? = null,
    val dayMarks14d: List<HomeInsightsDayMark> = emptyList(),
    val dayMarks30d: List<HomeInsightsDayMark> = emptyList(),
    val highReadingsCount14d: Int = 0,
    val lowReadingsCount14d: Int = 0,
    val currentGlucose: Int = 0,
    val alertLow: Int? = null,
    val alertHigh: Int? = null
) {
    val hasAnyData: Boolean
        get() = summary14d != null || summary4h != null || summary30d != null ||
            dayMarks14d.isNotEmpty() || dayMarks30d.isNotEmpty()

    /**
     * A missing 14-day summary counts as 100%, so having no data is never low; 69.9 is low, 70.0
     * is not.
     */
    val tirIsLow: Boolean
        get() = (summary14d?.timeInRangePercent ?: 100.0) < 70.0
}
