/*
 * Hides the create sheet and clears the record under edit, both held in Compose state the caller
 * passes in.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.InsulinLog

private class DismissCreateSheet(
    private val showCreateSheet: MutableState<Boolean>,
    private val editingRecord: MutableState<InsulinLog?>,
) : () -> Unit {
    override fun invoke() {
        showCreateSheet.value = false
        editingRecord.value = null
    }
}
