/*
 * Wraps the activity dashboard card as a parameterless composable lambda, holding its state,
 * loading flag and two callbacks.
 */
package com.zenladex.ddot

import androidx.compose.runtime.Composable

private class NewHomeActivityContent(
    private val state: ActivityDashboardState,
    private val isLoadingExercise: Boolean,
    private val onEnterExercise: () -> Unit,
    private val onOpenActivityDetails: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The card reads the values fixed at construction, so new state or loading needs a new
        // instance.
        NewHomeActivityCard(
            state = state,
            isLoadingExercise = isLoadingExercise,
            onEnterExercise = onEnterExercise,
            onOpenActivityDetails = onOpenActivityDetails,
        )
    }
}
