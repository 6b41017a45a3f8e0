/*
 * One sleep stage row: key, label, formatted duration and whole-number percent.
 */
package com.zenladex.ddot

data class SleepDashboardStageUi(
    val id: String,
    val name: String,
    val durationText: String,
    val percent: Int,
)
