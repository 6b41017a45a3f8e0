/*
 * Holds one taken-dose row, with the time already formatted as display text.
 */
package com.zenladex.ddot

data class MedicationsDashboardTakenRow(
    val name: String,
    val doseLine: String,
    val takenAtText: String,
)
