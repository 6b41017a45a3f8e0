/*
 * Draws the taking card for the medication at a lazy-list index, with today's intakes, and sends
 * its mark, edit and stop callbacks to shared mutable states.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zenladex.ddot.api.models.IntakeDto
import com.zenladex.ddot.api.models.MedicationDto

/** LazyColumn items entry: [MedLogsTakingCard] for the medication at the given index of [items]. */
internal class MedLogsTakingItem(
  private val items: List<MedicationDto>,
  private val todayIntakes: List<IntakeDto>,
  private val markingKeyState: MutableState<String?>,
  private val markParamsState: MutableState<MedicationMarkSlotParams?>,
  private val editingRecordState: MutableState<MedicationDto?>,
  private val stopConfirmMedState: MutableState<MedicationDto?>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val medication = items[index]
    // Reading markingKeyState here makes the card recompose when the marking key changes.
    val markingKey = markingKeyState.value
    // The mark callback is remembered without keys, so it keeps the markParamsState seen at first
    // composition, while the edit and stop actions are rebuilt each time with the current
    // medication.
    MedLogsTakingCard(
      med = medication,
      todayIntakes = todayIntakes,
      markingKey = markingKey,
      onMark = remember { MedLogsMarkParamsLambda(markParamsState) },
      onEdit = MedLogsEditAction(medication, editingRecordState),
      onStop = MedLogsStopAction(medication, stopConfirmMedState),
    )
  }
}
