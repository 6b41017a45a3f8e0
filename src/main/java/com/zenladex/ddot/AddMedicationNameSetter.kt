/*
 * Field edit callback that writes each new text into the name state, so composables reading it
 * recompose.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class AddMedicationNameSetter(private val name: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        val nameState = this.name
        nameState.value = value
    }
}
