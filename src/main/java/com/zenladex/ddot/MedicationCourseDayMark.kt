/*
 * Marks one day of a medication course by its day of month and its course state.
 */
package com.zenladex.ddot

data class MedicationCourseDayMark(
    val id: Int,
    val dayOfMonth: Int,
    val state: MedicationCourseDayState
)
