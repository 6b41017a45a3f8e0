/*
 * Draws the latest-reading card for the record captured at construction. That record may be null,
 * and BmiLatestReadingCard receives it unchanged.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zenladex.ddot.api.models.BmiRecord

internal class BmiLogsLatestItem(private val latest: BmiRecord?) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        BmiLatestReadingCard(latest)
    }
}
