/*
 * Per-day mark whose quality flag is null when there is no TIR percent.
 */
package com.zenladex.ddot

data class HomeInsightsDayMark(
    val dayStartMillis: Long,
    val tirPercent: Double?,
    val hasData: Boolean
) {
    val isGood: Boolean? get() = tirPercent?.let { it >= 70.0 }
}
