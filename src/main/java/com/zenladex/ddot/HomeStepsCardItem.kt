/*
 * Renders the steps dashboard card as a composable item. It passes the dashboard state and loading
 * flag through unchanged and fills the width with 20dp side padding.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HomeStepsCardItem(
    private val stepsDashboardState: StepsDashboardState,
    private val isLoadingSteps: Boolean,
    private val onOpenSteps: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = run {
        // The card's onSync slot receives onOpenSteps, so any sync action the card triggers calls
        // that callback.
        StepsDashboardCard(
            state = stepsDashboardState,
            isLoading = isLoadingSteps,
            onSync = onOpenSteps,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
        )
    }
}
