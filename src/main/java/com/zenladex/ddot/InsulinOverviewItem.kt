/*
 * Composable lazy-list item slot that displays InsulinOverviewCard for the dashboard state it was
 * constructed with.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class InsulinOverviewItem(
    private val dashboard: InsulinDashboardState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        InsulinOverviewCard(dashboard)
    }
}
