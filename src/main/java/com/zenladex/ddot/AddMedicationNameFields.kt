/*
 * Lays out the medication name input: a text field bound to the shared name state, then a
 * suggestion list whose pick writes into that same state.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

/** Medication name field (+ suggestions). */
@Composable
internal fun ColumnScope.AddMedicationNameFields(name: MutableState<String>) {
    val namePh = stringResource(R.string.meds_name_placeholder)
    MedicationTextField(
        label = namePh,
        value = name.value,
        onValueChange = remember { AddMedicationNameSetter(name) },
    )
    // remember keeps one setter instance across recompositions, and a picked suggestion replaces
    // the whole current name instead of appending to it.
    MedicationInputSuggestions(AddMedicationNameSuggestions, remember { AddMedicationNamePickSetter(name) })
}
