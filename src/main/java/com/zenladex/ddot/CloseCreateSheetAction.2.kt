package com.zenladex.ddot

import androidx.compose.runtime.MutableState

import com.zenladex.ddot.api.models.WellnessRecord

@Suppress("ktlint:standard:function-naming")
internal class CloseCreateSheetAction(
    val showCreateSheet: MutableState<Boolean>,
    val editingRecord: MutableState<WellnessRecord?>,
) : () -> Unit {
    /**
     * Dropping the edited record along with the sheet means the next open does not reuse the
     * previous edit.
     */
    override fun invoke() {
        showCreateSheet.value = false
        editingRecord.value = null
    }
}
