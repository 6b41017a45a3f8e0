/*
 * Shows the precomputed log statistics as a lazy list item through MedLogsStatsRow.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MedicationsLogsStatsItem(
    private val stats: MedicationsLogStats,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        MedLogsStatsRow(stats = stats)
    }
}
