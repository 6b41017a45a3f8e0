/*
 * Callback that stores the given slot parameters in markParams, replacing any earlier value.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class MarkParamsSetter(
    private val markParams: MutableState<MedicationMarkSlotParams?>,
) : (MedicationMarkSlotParams) -> Unit {
    override fun invoke(params: MedicationMarkSlotParams) { markParams.value = params }
}
