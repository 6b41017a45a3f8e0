/*
 * Shows a labeled text area bound to the caller's remarks state, so every edit replaces the stored
 * text.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
internal fun ColumnScope.InsulinRemarksField(remarks: MutableState<String>) {
    PlainTextArea(
        label = stringResource(id = R.string.insulin_remarks_placeholder),
        value = remarks.value,
        onValueChange = { remarks.value = it },
    )
}
