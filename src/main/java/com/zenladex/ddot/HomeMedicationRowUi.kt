package com.zenladex.ddot

/** One medication row for home, with its time slots. */
data class HomeMedicationRowUi(
    val medicationId: String,
    val name: String,
    val detail: String,
    val slots: List<HomeMedicationTimeSlotUi>,
)
