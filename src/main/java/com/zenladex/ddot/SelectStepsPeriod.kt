/*
 * Stores the chosen steps period in shared state whenever a period is picked.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class SelectStepsPeriod(private val selectedPeriod: MutableState<StepsPeriod>) :
    (StepsPeriod) -> Unit {
    override fun invoke(it: StepsPeriod) {
        selectedPeriod.value = it
    }
}
