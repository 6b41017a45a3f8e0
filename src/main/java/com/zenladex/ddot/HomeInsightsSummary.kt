/*
 * Plain value holder for one window's glucose statistics; the recorded-at timestamps are nullable
 * strings.
 */
package com.zenladex.ddot

data class HomeInsightsSummary(
    val avgGlucose: Double,
    val timeInRangePercent: Double,
    val highValue: Int,
    val highRecordedAt: String?,
    val lowValue: Int,
    val lowRecordedAt: String?,
    val estimatedHba1c: Double,
    val readingsCount: Int
)
