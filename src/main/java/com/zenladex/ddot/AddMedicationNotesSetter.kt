/*
 * Text area edit callback that writes each new text into the notes state, so composables reading
 * it recompose.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class AddMedicationNotesSetter(private val notes: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        val notesState = this.notes
        notesState.value = value
    }
}
