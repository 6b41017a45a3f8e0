/*
 * Renders the IntakeDto at a list index as a taken-intake row, naming it through
 * intakeMedicationName with the current medication list and a fixed true flag.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.IntakeDto
import com.zenladex.ddot.api.models.MedicationDto

internal class MedLogsTakenIntakeItem(private val items: List<Any?>, private val medicationsDelegate: MutableState<List<MedicationDto>>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val dto = items[i] as IntakeDto
        MedLogsTakenIntakeRow(dto, intakeMedicationName(dto, medicationsDelegate.value), true)
    }
}
