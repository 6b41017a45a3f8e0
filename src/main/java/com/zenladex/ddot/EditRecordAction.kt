/*
 * Holds one record and, when invoked, stores it in the shared editingRecord state, replacing any
 * earlier value.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.WellnessRecord

internal class EditRecordAction(
    private val record: WellnessRecord,
    private val editingRecord: MutableState<WellnessRecord?>,
) : () -> Unit {
    override fun invoke() {
        editingRecord.value = record
    }
}
