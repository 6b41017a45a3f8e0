package com.zenladex.ddot

/**
 * Slot handler that ignores its params and has no effect.
 */
internal object HomePageContent26 : (MedicationMarkSlotParams) -> Unit {
    override fun invoke(params: MedicationMarkSlotParams) = Unit
}
