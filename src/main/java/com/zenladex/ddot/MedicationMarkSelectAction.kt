/*
 * Records the medication row and time slot the user chose by filling the shared mark-parameters
 * state.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

private class MedicationMarkSelectAction(
    private val row: HomeMedicationRowUi,
    private val slot: HomeMedicationTimeSlotUi,
    private val markParams: MutableState<MedicationMarkSlotParams?>,
) : () -> Unit {
    override fun invoke() {
        // Each call builds a new parameters object and replaces any earlier selection.
        markParams.value = MedicationMarkSlotParams(
            row.medicationId,
            slot.normalizedHhMm,
            row.name,
            slot.label,
        )
    }
}
