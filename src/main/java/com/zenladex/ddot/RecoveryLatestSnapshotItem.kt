/*
 * Lazy-list item that shows the latest recovery snapshot card; the snapshot may be null.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.RecoveryLatestSnapshotItem(latestData: RecoveryDayDashboardState?) {
    RecoveryLatestSnapshotCard(latestData)
}
