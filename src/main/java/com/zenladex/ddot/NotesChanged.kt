/*
 * Writes each received string into the held state, replacing whatever was there before.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

private class NotesChanged(private val notesDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        notesDelegate.value = it
    }
}
