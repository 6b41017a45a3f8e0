/*
 * Draws the symptom inputs: yes/no grids for headache and fatigue, followed by a severity slider.
 * Each control reads and writes its own MutableState, and all of them are disabled while isSaving
 * is true.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal class SymptomsColumnContent(
    private val headache: MutableState<Boolean>,
    private val isSaving: MutableState<Boolean>,
    private val fatigue: MutableState<Boolean>,
    private val symptomSeverity: MutableIntState,
) {
    @Composable
    operator fun invoke(formCard: ColumnScope) {
        // The Boolean is shown as the option key "yes" or "no". A selection is mapped back by
        // comparing to "yes", so any other key stores false.
        StoolChoiceGrid(
            title = stringResource(R.string.wellness_symptoms_pie_headache),
            options = YesNoOptions,
            selectedValue = if (headache.value) "yes" else "no",
            columns = 2,
            enabled = !isSaving.value,
            onSelect = { headache.value = it == "yes" },
        )
        Spacer(Modifier.height(20.dp))
        StoolChoiceGrid(
            title = stringResource(R.string.wellness_symptoms_pie_fatigue),
            options = YesNoOptions,
            selectedValue = if (fatigue.value) "yes" else "no",
            columns = 2,
            enabled = !isSaving.value,
            onSelect = { fatigue.value = it == "yes" },
        )
        Spacer(Modifier.height(20.dp))
        // The slider writes its value straight into symptomSeverity, which the caller's save step
        // can read later.
        SymptomsSeveritySlider(
            value = symptomSeverity.intValue,
            enabled = !isSaving.value,
            onValueChange = { symptomSeverity.intValue = it },
        )
    }
}
