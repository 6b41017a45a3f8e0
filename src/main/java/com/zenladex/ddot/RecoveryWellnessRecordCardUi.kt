/*
 * Display values for one record card, where each metric is nullable, so any may be absent.
 */
package com.zenladex.ddot

data class RecoveryWellnessRecordCardUi(
    val id: String,
    val timeText: String,
    val workHours: Int?,
    val sittingHours: Int?,
    val mentalExhaustion: Int?,
    val waterLiters: Double?,
)
