package com.zenladex.ddot

/**
 * One dose time within a medication row; intakeId may be null.
 */
data class HomeMedicationTimeSlotUi(
    /** Normalized local time in HH:mm form. */
    val normalizedHhMm: String,
    /** User-facing time label. */
    val label: String,
    val isTaken: Boolean,
    val intakeId: String?,
)
