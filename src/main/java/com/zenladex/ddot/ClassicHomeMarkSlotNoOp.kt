/*
 * Accepts MedicationMarkSlotParams, ignores them and returns Unit without effect.
 */
package com.zenladex.ddot

internal object ClassicHomeMarkSlotNoOp : (MedicationMarkSlotParams) -> Unit {
    override fun invoke(params: MedicationMarkSlotParams) = Unit
}
