/*
 * Shows the injection type choices in a grid bound to the caller's injectionType state, writes
 * each selection back to that state and disables the grid while isSaving is true.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

@Composable
internal fun ColumnScope.EnterInsulinInjectionTypeCard(
    injectionTypeState: MutableState<String>,
    isSavingState: MutableState<Boolean>,
) {
    var injectionType by injectionTypeState
    val isSaving by isSavingState

    InsulinTypeGrid(
        selectedInjectionType = injectionType,
        onInjectionTypeChanged = { injectionType = it },
        enabled = !isSaving,
    )
}
