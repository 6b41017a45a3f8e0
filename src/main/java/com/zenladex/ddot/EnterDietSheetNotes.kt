/*
 * Shows a plain text area for the meal notes and writes each edit straight into the caller's notes
 * state, where the save handler reads it.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

// 食事入力シートのメモ部分
@Composable
internal fun ColumnScope.EnterDietSheetNotes(notes: MutableState<String>) {
    val placeholder = stringResource(R.string.diet_notes_placeholder)
    PlainTextArea(
        label = placeholder,
        value = notes.value,
        onValueChange = remember { { notes.value = it } },
    )
}
