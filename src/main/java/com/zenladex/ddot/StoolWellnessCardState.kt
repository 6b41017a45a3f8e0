/*
 * Immutable card state whose defaults describe a card with no logs.
 */
package com.zenladex.ddot

data class StoolWellnessCardState(
    val twentyFourHourLogCount: Int = 0,
    val recordCards: List<StoolWellnessRecordCardUi> = emptyList(),
    val actionTitle: String = "Log stool"
)
