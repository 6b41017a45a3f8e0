/*
 * Mutable per-day pair of counters: a total and an in-range count.
 */
package com.zenladex.ddot

internal data class DayBucket(
    var total: Int = 0,
    var inRange: Int = 0,
)
