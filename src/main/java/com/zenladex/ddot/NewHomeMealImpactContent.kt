/*
 * Wraps the meal impact card as a parameterless composable lambda built from the diet state,
 * loading flag and two callbacks.
 */
package com.zenladex.ddot

import androidx.compose.runtime.Composable

private class NewHomeMealImpactContent(
    private val state: MealImpactDashboardState,
    private val isLoadingDiet: Boolean,
    private val onEnterDiet: () -> Unit,
    private val onOpenDietDetails: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The card's parameter names differ: the diet entry callback becomes onLogMeal and the
        // details callback becomes onOpenDetail.
        NewHomeMealImpactCard(
            dashboardState = state,
            isLoading = isLoadingDiet,
            onLogMeal = onEnterDiet,
            onOpenDetail = onOpenDietDetails,
        )
    }
}
