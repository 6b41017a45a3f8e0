/*
 * Lazy-list item content that renders the single BpRecord held in latest through
 * BpLatestReadingCard.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zenladex.ddot.api.models.BpRecord

internal class LatestReadingItemContent(
    val latest: BpRecord,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        BpLatestReadingCard(latest)
    }
}
