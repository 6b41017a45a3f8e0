/*
 * Lays out four sliders for a wellness entry, with 20 dp spacers between them: work hours, sitting
 * hours, mental exhaustion and water intake. Each slider reads its value from a state holder the
 * caller passes in and writes changes straight back to it, so the caller keeps the values. All
 * four are disabled while isSaving is true.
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

/**
 * As a ColumnScope extension it must be called inside a Column, and it adds its sliders to that
 * Column.
 */
@Composable
internal fun ColumnScope.WellnessFormColumnContent(
    workHours: MutableIntState,
    sittingHours: MutableIntState,
    mentalExhaustion: MutableIntState,
    waterLiters: MutableState<Double>,
    isSaving: Boolean,
) {
    RecoveryHoursSlider(
        label = stringResource(R.string.wellness_recovery_work_hours),
        hours = workHours.intValue,
        enabled = !isSaving,
        onHoursChange = { workHours.intValue = it },
    )
    Spacer(Modifier.height(20.dp))
    RecoveryHoursSlider(
        label = stringResource(R.string.wellness_recovery_sitting_hours),
        hours = sittingHours.intValue,
        enabled = !isSaving,
        onHoursChange = { sittingHours.intValue = it },
    )
    Spacer(Modifier.height(20.dp))
    RecoveryMentalSlider(
        label = stringResource(R.string.wellness_recovery_mental),
        levelStep = mentalExhaustion.intValue,
        enabled = !isSaving,
        onLevelChange = { mentalExhaustion.intValue = it },
    )
    Spacer(Modifier.height(20.dp))
    // Water is a Double held in a MutableState, unlike the three Int values above.
    RecoveryWaterSlider(
        label = stringResource(R.string.wellness_recovery_water),
        liters = waterLiters.value,
        enabled = !isSaving,
        onLitersChange = { waterLiters.value = it },
    )
}
