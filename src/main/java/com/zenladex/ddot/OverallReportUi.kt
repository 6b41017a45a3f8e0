/*
 * Immutable report state: profile, activation time and device, a low/high band defaulting to 70
 * and 180, and nullable summary figures.
 */
package com.zenladex.ddot

data class OverallReportUi(
    val profileId: String? = null,
    val activationMillis: Long? = null,
    val deviceId: String? = null,
    val lowThreshold: Int = 70,
    val highThreshold: Int = 180,
    val totalCount: Int = 0,
    val high: Int? = null,
    val low: Int? = null,
    val avg: Int? = null,
    val inRangePct: Int? = null
)
