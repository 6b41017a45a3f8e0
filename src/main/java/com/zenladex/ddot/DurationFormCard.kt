/*
 * Lets the user set a duration in minutes by tapping a preset chip or by typing. Both controls
 * read and write the same caller-owned string state, so a chip tap changes the text field's value,
 * and typed text is handed back to the chips as selectedDuration.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.DurationFormCard(durationState: MutableState<String>) {
    // The preset values are minutes.
    val durationPresets = listOf(15, 30, 45, 60)
    DurationPresetChips(
        presets = durationPresets,
        selectedDuration = durationState.value,
        onSelect = { durationState.value = it },
    )
    // Separates the chip row from the text field.
    Spacer(modifier = Modifier.height(12.dp))
    MetricTextField(
        label = stringResource(R.string.exercise_minutes),
        value = durationState.value,
        onValueChange = { durationState.value = it.digitsOnly() },
        suffix = stringResource(R.string.exercise_unit_min),
    )
}
