/*
 * Writes the chosen option's apiValue into the shared form state each time this callback runs.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class MedicationFormSelect(
    private val option: MedicationFormOption,
    private val formApi: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        formApi.value = option.apiValue
    }
}
