/*
 * Bundles insulin dashboard state, a loading flag and two callbacks, and draws them as the home
 * insulin card; the open-insulin callback becomes the log action.
 */
package com.zenladex.ddot

import androidx.compose.runtime.Composable

internal class NewHomeInsulinContent(
    private val insulinDashboardState: InsulinDashboardState,
    private val isLoadingInsulinLogs: Boolean,
    private val onOpenInsulin: () -> Unit,
    private val onOpenInsulinDetails: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        NewHomeInsulinDashboardCard(
            dashboardState = insulinDashboardState,
            isLoading = isLoadingInsulinLogs,
            onLogInsulin = onOpenInsulin,
            onOpenDetail = onOpenInsulinDetails,
        )
    }
}
