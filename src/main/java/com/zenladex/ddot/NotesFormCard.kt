/*
 * Shows a free-text notes area and stores each edit in the caller's state exactly as typed,
 * without the digit filtering used by the numeric fields.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
internal fun ColumnScope.NotesFormCard(notesState: MutableState<String>) {
    PlainTextArea(
        label = stringResource(R.string.exercise_notes_placeholder),
        value = notesState.value,
        onValueChange = { notesState.value = it },
    )
}
