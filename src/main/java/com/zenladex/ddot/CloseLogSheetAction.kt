/*
 * Builds no-argument callbacks that dismiss a log sheet by clearing Compose state: either a create
 * flag together with an edited record, or one active-sheet holder.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.DietLogRecord

internal class CloseLogSheetAction(
    private val showCreateSheet: MutableState<Boolean>,
    private val editingRecord: MutableState<DietLogRecord?>,
) : Function0<Unit> {
    override fun invoke() {
        // Both are reset so that neither the create sheet nor the edit sheet stays open.
        showCreateSheet.value = false
        editingRecord.value = null
    }
}

/** `() -> Unit` that closes the active log sheet. */
@Suppress("FunctionName")
internal fun CloseLogSheetAction(activeLogSheet: MutableState<WellnessLogSheet?>): () -> Unit {
    return { activeLogSheet.value = null }
}
