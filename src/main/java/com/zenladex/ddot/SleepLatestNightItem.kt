/*
 * A lazy-list item that passes the possibly null latest-night state straight to
 * SleepLatestNightCard.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SleepLatestNightItem(latestData: SleepDashboardState?) {
    SleepLatestNightCard(latestData)
}
