/*
 * Lazy-list item content that renders BpAveragesCard from the stats given at construction.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AveragesItemContent(
    val stats: BpDetailStats,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        BpAveragesCard(stats)
    }
}
