/*
 * Renders the MedicationDto at a list index as a card with the second argument fixed to true, and
 * always supplies both the edit and stop callbacks.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.MedicationDto

internal class MedLogsAllMedicationItem(private val items: List<Any?>, private val editingRecordDelegate: MutableState<MedicationDto?>, private val stopConfirmMedDelegate: MutableState<MedicationDto?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val dto = items[i] as MedicationDto
        // Each callback writes this dto into its own shared state.
        MedLogsAllMedicationCard(dto, true, { editingRecordDelegate.value = dto }, { stopConfirmMedDelegate.value = dto })
    }
}
