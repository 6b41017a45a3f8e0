/*
 * Callback for the notes suggestions that overwrites the notes state with the picked text,
 * discarding earlier notes.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class AddMedicationNotesPickSetter(private val notes: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        val notesState = this.notes
        notesState.value = value
    }
}
