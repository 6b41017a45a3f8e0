/*
 * Display values for one record card. The mood key and the levels may be absent.
 */
package com.zenladex.ddot

data class MoodWellnessRecordCardUi(
    val id: String,
    val timeText: String,
    val moodName: String,
    val moodKey: String?,
    val stressLevel: Int?,
    val energyLevel: Int?,
    val cravings: String
)
