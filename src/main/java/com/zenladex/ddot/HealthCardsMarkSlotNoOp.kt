package com.zenladex.ddot

/**
 * No-op callback for marking a medication slot.
 */
internal object HealthCardsMarkSlotNoOp : (MedicationMarkSlotParams) -> Unit {
    /**
     * Ignores the slot parameters; marking a slot here changes no state.
     */
    override fun invoke(it: MedicationMarkSlotParams) {
    }
}
