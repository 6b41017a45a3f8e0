/*
 * Holds one urine record card's display text next to its raw keys; pain level and notes default to
 * null.
 */
package com.zenladex.ddot

data class UrineWellnessRecordCardUi(
    val id: String,
    val timeText: String,
    val colorName: String,
    val colorKey: String?,
    val smellName: String,
    val smellKey: String?,
    val urgencyKey: String?,
    val times: Int?,
    val painLevel: Int? = null,
    val notesText: String? = null
)
