package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.BpRecord

private class CloseCreateSheetAction(
    private val showCreateSheetDelegate: MutableState<Boolean>,
    private val prefillRecordDelegate: MutableState<BpRecord?>,
) : () -> Unit {
    /**
     * Clears the prefill too, so a later open does not reuse the old record.
     */
    override fun invoke() {
        showCreateSheetDelegate.value = false
        prefillRecordDelegate.value = null
    }
}
