/*
 * With its defaults, this card state shows zero logs, no record cards and a "Log sleep" action.
 */
package com.zenladex.ddot

data class SleepWellnessCardState(
    val twentyFourHourLogCount: Int = 0,
    val recordCards: List<SleepWellnessRecordCardUi> = emptyList(),
    val actionTitle: String = "Log sleep",
)
