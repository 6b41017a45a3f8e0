/*
 * Binds a summary row and one of its time slots into a no-argument callback that sends that slot's
 * mark parameters to onMarkSlot.
 */
package com.zenladex.ddot

private class MedicationsSummaryCardMarkSlotAction(
    val onMarkSlot: (MedicationMarkSlotParams) -> Unit,
    val row: HomeMedicationRowUi,
    val slot: HomeMedicationTimeSlotUi,
) : () -> Unit {
    override fun invoke() {
        onMarkSlot(
            MedicationMarkSlotParams(
                row.medicationId,
                slot.normalizedHhMm,
                row.name,
                slot.label,
            ),
        )
    }
}
