/*
 * Builds the lazy-list header from the record list and dashboard counts.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.InsulinLog

private class InsulinLogHeaderItem(
    private val dashboard: InsulinDashboardState,
    private val records: MutableState<List<InsulinLog>>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Reading records.value here recomposes the header when the list changes; statusTitle is
        // null for an empty list, dashboard.statusTitle otherwise.
        InsulinPageHeader(
            recordCount = records.value.size,
            last24Hours = dashboard.logCount24h,
            statusTitle = records.value.takeIf { it.isNotEmpty() }?.let { dashboard.statusTitle },
        )
    }
}
