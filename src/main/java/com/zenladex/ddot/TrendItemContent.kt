/*
 * Lazy-list item content that feeds BpTrendCard from the shared records state.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.BpRecord

internal class TrendItemContent(
    val recordsDelegate: MutableState<List<BpRecord>>,
) {
    /**
     * take(7) uses the list's first seven, which assumes newest-first order; shorter lists pass
     * whole.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Latest seven readings, oldest first.
        BpTrendCard(recordsDelegate.value.take(7).asReversed())
    }
}
