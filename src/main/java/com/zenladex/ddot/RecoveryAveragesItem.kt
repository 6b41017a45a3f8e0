/*
 * Lazy-list item that shows the recovery averages card for the given statistics.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.RecoveryAveragesItem(stats: RecoveryDetailStats) {
    RecoveryAveragesCard(stats)
}
