/*
 * Callback for the name suggestions that overwrites the name state with the picked text,
 * discarding anything typed before.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class AddMedicationNamePickSetter(private val name: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        val nameState = this.name
        nameState.value = value
    }
}
