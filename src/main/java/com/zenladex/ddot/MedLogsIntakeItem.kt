package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.zenladex.ddot.api.models.IntakeDto
import com.zenladex.ddot.api.models.MedicationDto

/** LazyColumn items entry: [MedLogsTakenIntakeRow] for the intake at the given index of [items]. */
internal class MedLogsIntakeItem(
  private val items: List<IntakeDto>,
  private val medicationsState: MutableState<List<MedicationDto>>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val intake = items[index]
    // Reading medicationsState.value here makes the row recompose when the list changes.
    MedLogsTakenIntakeRow(
      intake = intake,
      medicationName = intakeMedicationName(intake, medicationsState.value),
    )
  }
}
