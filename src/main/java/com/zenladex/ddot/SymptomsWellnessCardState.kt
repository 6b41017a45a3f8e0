/*
 * Holds the symptoms wellness card data; by default it has zero logs and no cards.
 */
package com.zenladex.ddot

data class SymptomsWellnessCardState(
    val twentyFourHourLogCount: Int = 0,
    val recordCards: List<SymptomsWellnessRecordCardUi> = emptyList(),
    val actionTitle: String = "Log symptoms"
)
