/*
 * Renders the MedicationDto at a list index as a calendar card, giving it only the intakes whose
 * medicationId matches its id; at most one card stays expanded because a single medication id is
 * kept in shared state.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.IntakeDto
import com.zenladex.ddot.api.models.MedicationDto

internal class MedLogsCalendarItem(private val items: List<Any?>, private val range: MedLogsDateRange, private val intakesDelegate: MutableState<List<IntakeDto>>, private val expandedCalendarMedIdDelegate: MutableState<String?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val dto = items[i] as MedicationDto
        // The filter runs over the full intake list on every recomposition.
        MedLogsMedicationCalendarCard(dto, intakesDelegate.value.filter { it.medicationId == dto.id }, range, expandedCalendarMedIdDelegate.value == dto.id, {
            // Collapse the card if it is already expanded, otherwise expand it
            expandedCalendarMedIdDelegate.value = if (expandedCalendarMedIdDelegate.value == dto.id) null else dto.id
        })
    }
}
