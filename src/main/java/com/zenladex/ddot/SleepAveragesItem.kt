/*
 * A lazy-list item that only forwards the sleep statistics to SleepAveragesCard.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SleepAveragesItem(stats: SleepDetailStats) {
    SleepAveragesCard(stats)
}
