/*
 * Shows a calorie text field in a column, passing each edit through digitsOnly before storing it
 * in the caller's state, with a localized label and unit suffix.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
internal fun ColumnScope.CaloriesFormCard(caloriesState: MutableState<String>) {
    MetricTextField(
        label = stringResource(R.string.exercise_calories_placeholder),
        value = caloriesState.value,
        onValueChange = { caloriesState.value = it.digitsOnly() },
        suffix = stringResource(R.string.exercise_unit_cal),
    )
}
