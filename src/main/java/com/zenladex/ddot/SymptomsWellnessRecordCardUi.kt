/*
 * Describes one symptom record card; each nullable flag and severity is null when that value is
 * absent.
 */
package com.zenladex.ddot

data class SymptomsWellnessRecordCardUi(
    val id: String,
    val timeText: String,
    val headache: Boolean?,
    val fatigue: Boolean?,
    val symptomSeverity: Int?,
    val headacheSeverity: Int? = null,
    val fatigueSeverity: Int? = null
)
