/*
 * Wraps an ActivityDashboardCard as a parameterless composable lambda. The constructor captures
 * the dashboard state, the loading flag and two callbacks, and invoke passes them straight through
 * with a full-width, horizontally padded modifier.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ActivityDashboardCardContent(
    private val activityDashboardState: ActivityDashboardState,
    private val isLoadingExercise: Boolean,
    private val onEnterExercise: () -> Unit,
    private val onOpenActivityDetails: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The loading flag drives the card's isRefreshing, and the details callback becomes
        // onOpenHistory.
        ActivityDashboardCard(
            state = activityDashboardState,
            isRefreshing = isLoadingExercise,
            onEnterExercise = onEnterExercise,
            onOpenHistory = onOpenActivityDetails,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 0.dp),
        )
    }
}
