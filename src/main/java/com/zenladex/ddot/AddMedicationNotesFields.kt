/*
 * Lays out the notes input: a multi-line text area bound to the shared notes state, then a
 * suggestion list whose pick writes into that same state.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

/** Notes field (+ suggestions). */
@Composable
internal fun ColumnScope.AddMedicationNotesFields(notes: MutableState<String>) {
    val notesPh = stringResource(R.string.meds_notes_placeholder)
    PlainTextArea(
        label = notesPh,
        value = notes.value,
        onValueChange = remember { AddMedicationNotesSetter(notes) },
    )
    // remember keeps one setter instance across recompositions, and a picked suggestion replaces
    // all current notes instead of appending to them.
    MedicationInputSuggestions(AddMedicationNotesSuggestions, remember { AddMedicationNotesPickSetter(notes) })
}
