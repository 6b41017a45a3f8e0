/*
 * Tells whether a course day is finished, is the current day, or still lies ahead.
 */
package com.zenladex.ddot

enum class MedicationCourseDayState {
    Completed,
    Today,
    Remaining
}
