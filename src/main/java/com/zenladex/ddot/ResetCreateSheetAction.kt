/*
 * Closes the create sheet and clears the record being edited, so the next open starts as a new
 * entry rather than an edit.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.WellnessRecord

internal class ResetCreateSheetAction(
    private val showCreateSheet: MutableState<Boolean>,
    private val editingRecord: MutableState<WellnessRecord?>,
) : () -> Unit {
    override fun invoke() {
        showCreateSheet.value = false
        editingRecord.value = null
    }
}
