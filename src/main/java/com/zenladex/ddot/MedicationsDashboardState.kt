/*
 * Holds the display values for a medications dashboard card. Each field has a default, so
 * `MedicationsDashboardState()` describes the no-medication case.
 */
package com.zenladex.ddot

data class MedicationsDashboardState(
    val activeCount: Int = 0,
    val medicationName: String = "",
    val doseLine: String = "",
    val mealTimingLabel: String = "After food",
    val frequencyLabel: String = "Daily",
    val dosesPerDay: Int = 1,
    val dosesTakenToday: Int = 0,
    val nextDoseTime: String = "—",
    val isOnTrack: Boolean = true,
    val courseTotalDays: Int = 0,
    val courseElapsedDays: Int = 0,
    val courseLabel: String = "",
    val courseDayMarks: List<MedicationCourseDayMark> = emptyList(),
    val hasActiveMedication: Boolean = false,
    val statusTitle: String = "Add medication",
    val actionTitle: String = "Add medication",
    val latestTaken: MedicationsDashboardTakenRow? = null,
)
