/*
 * Closes the create sheet and drops any prefilled record by writing both shared Compose states.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

import com.zenladex.ddot.api.models.WellnessRecord

private class ClearCreateSheetAction(
    private val showCreateSheetState: MutableState<Boolean>,
    private val prefillRecordState: MutableState<WellnessRecord?>
) : () -> Unit {
    override fun invoke() {
        showCreateSheetState.value = false
        prefillRecordState.value = null
    }
}
