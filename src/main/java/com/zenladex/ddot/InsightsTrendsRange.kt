/*
 * Two trend ranges, each pairing a display label with its day count.
 */
package com.zenladex.ddot

internal enum class InsightsTrendsRange(val label: String, val days: Int) {
    D14("14D", 14),
    D30("30D", 30)
}
