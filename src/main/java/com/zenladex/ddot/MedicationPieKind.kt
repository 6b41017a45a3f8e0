/*
 * Fixed medication chart kinds, each with a display title.
 */
package com.zenladex.ddot

internal enum class MedicationPieKind(val title: String) {
    Course("Course"),
    Today("Today"),
    Doses("Doses"),
    Track("Track"),
}
