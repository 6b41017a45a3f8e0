/*
 * Adds a no-argument callback that sets the shared Boolean state to true, so Compose readers of
 * that state recompose.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

// Opens the expanded chart
internal class BloodSugarReadingCardExpandChart(
    private val showExpandedChartDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showExpandedChartDelegate.value = true
    }
}
