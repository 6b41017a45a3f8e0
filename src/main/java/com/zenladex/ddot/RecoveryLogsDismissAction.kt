/*
 * Closes the create sheet and clears any record being edited, so both states reset together on one
 * dismiss.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.WellnessRecord

private class RecoveryLogsDismissAction(
    private val showCreateSheetState: MutableState<Boolean>,
    private val editingRecordState: MutableState<WellnessRecord?>,
) : () -> Unit {
    override fun invoke() {
        showCreateSheetState.value = false
        editingRecordState.value = null
    }
}
