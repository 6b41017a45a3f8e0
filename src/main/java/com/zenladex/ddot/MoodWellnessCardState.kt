/*
 * Card state that defaults to no logs, no cards and a mood title.
 */
package com.zenladex.ddot

data class MoodWellnessCardState(
    val twentyFourHourLogCount: Int = 0,
    val recordCards: List<MoodWellnessRecordCardUi> = emptyList(),
    val actionTitle: String = "Log mood"
)
