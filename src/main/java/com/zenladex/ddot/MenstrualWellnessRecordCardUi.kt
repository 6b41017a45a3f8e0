/*
 * One menstrual record for display; period start, flow key and pain may be null.
 */
package com.zenladex.ddot

data class MenstrualWellnessRecordCardUi(
    val id: String,
    val timeText: String,
    val periodStarted: Boolean?,
    val flowKey: String?,
    val flowLabel: String,
    val painLevel: Int?,
)
