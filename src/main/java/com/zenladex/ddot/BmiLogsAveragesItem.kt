/*
 * Wraps a BmiDetailStats snapshot so that a lazy list row can draw it with BmiAveragesCard when
 * invoked.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class BmiLogsAveragesItem(private val stats: BmiDetailStats) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        BmiAveragesCard(stats)
    }
}
