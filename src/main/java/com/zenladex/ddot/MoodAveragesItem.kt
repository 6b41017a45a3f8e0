/*
 * Wraps a MoodDetailStats as a lazy-list item that renders it, unchanged, through
 * MoodAveragesCard.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class MoodAveragesItem(
    private val stats: MoodDetailStats,
) {
    @Composable
    fun LazyItemScope.Content() {
        MoodAveragesCard(
            stats = stats,
        )
    }
}
