/*
 * Marks the given medication as the record being edited by storing it in editingRecord.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.MedicationDto

internal class EditRecordClick(
    private val med: MedicationDto,
    private val editingRecord: MutableState<MedicationDto?>,
) : () -> Unit {
    override fun invoke() { editingRecord.value = med }
}
