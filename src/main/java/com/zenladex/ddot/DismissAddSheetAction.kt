/*
 * Closes the add sheet as a no-argument callback, hiding it and clearing editingRecord so no
 * record stays selected for editing.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

import com.zenladex.ddot.api.models.MedicationDto

internal class DismissAddSheetAction(
    private val showAddSheet: MutableState<Boolean>,
    private val editingRecord: MutableState<MedicationDto?>,
) : () -> Unit {
        override fun invoke() {
            showAddSheet.value = false
            editingRecord.value = null
        }
    }
