/*
 * Holds a menstrual wellness card's 24-hour log count, record cards and action title.
 */
package com.zenladex.ddot

data class MenstrualWellnessCardState(
    val twentyFourHourLogCount: Int = 0,
    val recordCards: List<MenstrualWellnessRecordCardUi> = emptyList(),
    val actionTitle: String = "Log cycle",
)
