/*
 * Data needed to mark one medication time slot, including display names.
 */
package com.zenladex.ddot

data class MedicationMarkSlotParams(
    val medicationId: String,
    val normalizedHhMm: String,
    val medicationName: String,
    val slotLabel: String,
)
