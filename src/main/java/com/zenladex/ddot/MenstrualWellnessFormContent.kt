/*
 * Lays out the menstrual wellness form in a column: a yes/no grid for whether the period started,
 * a two-column flow grid and a pain slider, with 20 dp spacers between them. Each control reads
 * from and writes straight back to the state holders passed in, so the caller owns the state and
 * sees every edit at once, and every control is disabled while isSaving is true.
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

@Composable
internal fun ColumnScope.MenstrualWellnessFormContent(
    periodStarted: MutableState<Boolean>,
    flow: MutableState<String>,
    painLevel: MutableIntState,
    isSaving: MutableState<Boolean>,
) {
    // Period start is kept as a Boolean, so it is mapped to and from the "yes"/"no" option keys,
    // and any other key counts as false.
    StoolChoiceGrid(
        title = stringResource(R.string.wellness_menstrual_period_started),
        options = YesNoOptions,
        selectedValue = if (periodStarted.value) "yes" else "no",
        columns = 2,
        enabled = !isSaving.value,
        onSelect = { option ->
            periodStarted.value = option == "yes"
        },
    )
    Spacer(Modifier.height(20.dp))
    StoolChoiceGrid(
        title = stringResource(R.string.wellness_menstrual_flow),
        options = MenstrualFlowOptions,
        selectedValue = flow.value,
        columns = 2,
        true,
        enabled = !isSaving.value,
        onSelect = { option -> flow.value = option },
    )
    Spacer(Modifier.height(20.dp))
    StoolPainSliderSection(
        pain = painLevel.intValue,
        enabled = !isSaving.value,
        onChange = { value -> painLevel.intValue = value },
    )
}
