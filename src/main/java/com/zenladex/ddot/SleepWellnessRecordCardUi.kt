/*
 * Holds one record card's display text; quality and awakenings are nullable, so either may be
 * missing.
 */
package com.zenladex.ddot

data class SleepWellnessRecordCardUi(
    val id: String,
    val timeText: String,
    val bedShort: String,
    val wakeShort: String,
    val durationText: String,
    val sleepQuality: Int?,
    val nightAwakenings: Int?,
)
