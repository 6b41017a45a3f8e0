package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * stats are fixed at construction; changed stats need a new instance.
 */
private class BmiLogsAveragesItem(private val stats: BmiDetailStats) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        BmiAveragesCard(stats)
    }
}
