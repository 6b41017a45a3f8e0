/*
 * Adapts InsulinDashboardCard to the @Composable () -> Unit shape. The state, loading flag and
 * callbacks are fixed at construction, so new data needs a new instance, and invoke forwards them
 * on each composition.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class InsulinDashboardCardContent(
    private val insulinDashboardState: InsulinDashboardState,
    private val isLoadingInsulinLogs: Boolean,
    private val onAddInsulin: () -> Unit,
    private val onOpenInsulinDetails: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // onAddInsulin maps to onLogInsulin. Vertical padding is zero, so any spacing between
        // stacked cards must come from outside.
        InsulinDashboardCard(
            state = insulinDashboardState,
            isLoading = isLoadingInsulinLogs,
            onLogInsulin = onAddInsulin,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 0.dp),
            onOpenDetail = onOpenInsulinDetails,
        )
    }
}
