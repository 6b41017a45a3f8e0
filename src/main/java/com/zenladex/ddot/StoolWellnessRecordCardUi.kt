/*
 * Display values for one stool record; the keys and pain level can be null.
 */
package com.zenladex.ddot

data class StoolWellnessRecordCardUi(
    val id: String,
    val timeText: String,
    val colorName: String,
    val colorKey: String?,
    val consistency: String,
    val painLevel: Int?,
    val urgencyLabel: String,
    val urgencyKey: String?
)
