package com.zenladex.ddot

import androidx.compose.runtime.MutableState

import com.zenladex.ddot.api.HealthRepository

import kotlinx.coroutines.CoroutineScope

internal class ChartQuickAddSelectionHandler(
    private val homeCoroutineScope: CoroutineScope,
    private val healthRepository: HealthRepository,
    private val activeQuickSheet: MutableState<HomeQuickSheet?>
): (QuickAddAction) -> Unit {
    /**
     * Passes the scope, repository and sheet state captured at construction, plus each action, in
     * this order, to handleChartQuickAddSelection.
     */
    override fun invoke(action: QuickAddAction) {
        handleChartQuickAddSelection(
            homeCoroutineScope,
            healthRepository,
            activeQuickSheet,
            action
        )
    }
}

/**
 * A choice in the chart's quick-add sheet replaces that sheet with the entry sheet of the chosen
 * action, as toHomeQuickSheet maps it.
 */
internal fun handleChartQuickAddSelection(
    homeCoroutineScope: CoroutineScope,
    healthRepository: HealthRepository,
    activeQuickSheet: MutableState<HomeQuickSheet?>,
    action: QuickAddAction,
) {
    activeQuickSheet.value = action.toHomeQuickSheet()
}
