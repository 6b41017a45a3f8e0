/*
 * Chart time spans, each pairing a display label with hours.
 */
package com.zenladex.ddot

enum class GlucoseChartRange(
    val label: String,
    val hours: Int
) {
    H4("4h", 4),
    H8("8h", 8),
    H12("12h", 12),
    H24("24h", 24)
}
