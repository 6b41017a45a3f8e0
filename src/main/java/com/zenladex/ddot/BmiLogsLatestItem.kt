package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zenladex.ddot.api.models.BmiRecord

/**
 * latest may be null and goes to BmiLatestReadingCard unchanged.
 */
private class BmiLogsLatestItem(private val latest: BmiRecord?) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        BmiLatestReadingCard(latest)
    }
}
