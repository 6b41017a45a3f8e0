/*
 * Renders the MedicationDto at a list index as a card whose stop callback exists only when
 * isActiveMedicationForCard holds for todayYmd; each callback stores that dto in shared state.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.MedicationDto

internal class MedLogsActiveMedicationItem(private val items: List<Any?>, private val todayYmd: String, private val editingRecordDelegate: MutableState<MedicationDto?>, private val stopConfirmMedDelegate: MutableState<MedicationDto?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val dto = items[i] as MedicationDto
        MedLogsAllMedicationCard(
            dto,
            MedicationIntakeSupport.isActiveMedicationForCard(dto, todayYmd),
            { editingRecordDelegate.value = dto },
            if (MedicationIntakeSupport.isActiveMedicationForCard(dto, todayYmd)) { { stopConfirmMedDelegate.value = dto } } else null,
        )
    }
}
