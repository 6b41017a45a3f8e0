/*
 * Adapts a lazy-list item slot into a composable object that renders InsulinLatestSnapshotCard for
 * the held dashboard state.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class InsulinLatestSnapshotItem(
    private val dashboard: InsulinDashboardState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        InsulinLatestSnapshotCard(dashboard)
    }
}
