/*
 * Wellness card data, whose defaults are zero logs, no cards and a fixed label.
 */
package com.zenladex.ddot

data class RecoveryWellnessCardState(
    val twentyFourHourLogCount: Int = 0,
    val recordCards: List<RecoveryWellnessRecordCardUi> = emptyList(),
    val actionTitle: String = "Log recovery",
)
