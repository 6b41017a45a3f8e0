/*
 * Pairs a millisecond timestamp with an integer reading value for report points.
 */
package com.zenladex.ddot

data class ReportPoint(
    val tMillis: Long,
    val v: Int,
)
