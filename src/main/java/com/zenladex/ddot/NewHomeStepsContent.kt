/*
 * Wraps the steps dashboard card as a parameterless composable lambda built from the steps state,
 * a loading flag and one callback.
 */
package com.zenladex.ddot

import androidx.compose.runtime.Composable

private class NewHomeStepsContent(
    private val stepsDashboardState: StepsDashboardState,
    private val isLoadingSteps: Boolean,
    private val onOpenSteps: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        NewHomeStepsDashboardCard(
            dashboardState = stepsDashboardState,
            isLoading = isLoadingSteps,
            isSyncing = false,
            onSync = onOpenSteps,
        )
    }
}
