/*
 * Turns the clinical grouping state into a string callback that overwrites its value.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class SetClinicalGroupingAction(
    private val clinicalGrouping: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        clinicalGrouping.value = it
    }
}
