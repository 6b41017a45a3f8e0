/*
 * Converts a selected string into the period-started flag, where only an exact, case-sensitive
 * "yes" sets it true.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

private class PeriodStartedChange(
    private val periodStarted: MutableState<Boolean>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        periodStarted.value = it == "yes"
    }
}
