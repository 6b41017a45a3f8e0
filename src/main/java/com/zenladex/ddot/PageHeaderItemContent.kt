/*
 * Lazy-list item content that renders BpPageHeader from the record count, stats.last30Days and the
 * possibly null latest reading.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.BpRecord

internal class PageHeaderItemContent(
    val stats: BpDetailStats,
    val latest: BpRecord?,
    val recordsDelegate: MutableState<List<BpRecord>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading the list size from state recomposes the header as records change.
        BpPageHeader(
            recordsDelegate.value.size,
            stats.last30Days,
            latest,
        )
    }
}
