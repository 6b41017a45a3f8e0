/*
 * Closes the create sheet and clears its prefill record in the same call, so no prefill record is
 * left behind for the next open.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.WellnessRecord

private class SymptomsCreateSheetDismissAction(
    private val showCreateSheetState: MutableState<Boolean>,
    private val prefillRecordState: MutableState<WellnessRecord?>
) : Function0<Unit> {
    override fun invoke() {
        showCreateSheetState.value = false
        prefillRecordState.value = null
    }

}
