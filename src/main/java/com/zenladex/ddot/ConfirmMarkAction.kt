/*
 * Calls the confirm callback with the stored mark parameters and the current taken-at time.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import java.util.Calendar

private class ConfirmMarkAction(
    private val onConfirm: (MedicationMarkSlotParams, java.util.Date) -> Unit,
    private val params: MedicationMarkSlotParams,
    private val takenAtCal: MutableState<Calendar>,
) : () -> Unit {
    override fun invoke() {
        // takenAtCal.value is read at invoke time, so picker edits made after construction are
        // included.
        onConfirm(params, takenAtCal.value.time)
    }
}
