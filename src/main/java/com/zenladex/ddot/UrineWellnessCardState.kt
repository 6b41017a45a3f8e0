/*
 * Holds the urine card's 24-hour count, record cards and action label.
 */
package com.zenladex.ddot

data class UrineWellnessCardState(
    val twentyFourHourLogCount: Int = 0,
    val recordCards: List<UrineWellnessRecordCardUi> = emptyList(),
    val actionTitle: String = "Log urine"
)
