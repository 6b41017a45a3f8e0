/*
 * Bundles a course's total and elapsed day counts, its display label and its per-day marks for
 * showing progress.
 */
package com.zenladex.ddot

data class MedicationCoursePresentation(
    val totalDays: Int,
    val elapsedDays: Int,
    val label: String,
    val marks: List<MedicationCourseDayMark>
)
