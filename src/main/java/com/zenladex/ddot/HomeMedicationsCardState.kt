/*
 * Holds home medications card text and rows, defaulting to none active.
 */
package com.zenladex.ddot

data class HomeMedicationsCardState(
    val activeCountText: String = "No active medications",
    val takenTodaySummary: String? = null,
    val rows: List<HomeMedicationRowUi> = emptyList(),
)
