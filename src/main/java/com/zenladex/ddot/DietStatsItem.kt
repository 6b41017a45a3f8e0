/*
 * Places the diet stats row as a single lazy-list item.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.DietStatsItem(stats: DietLogStats) {
    DietStatsRow(stats)
}
