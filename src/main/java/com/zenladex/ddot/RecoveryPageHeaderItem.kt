/*
 * Lazy-list item that builds the recovery page header from the record count, the last-24-hours
 * statistics and the latest snapshot's praise title.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.WellnessRecord

@Composable
internal fun LazyItemScope.RecoveryPageHeaderItem(
    stats: RecoveryDetailStats,
    latestData: RecoveryDayDashboardState?,
    records: MutableState<List<WellnessRecord>>,
) {
    // Praise is null when there is no latest snapshot; reading records.value makes the header
    // recompose when the list is replaced.
    RecoveryPageHeader(
        loggedRecordsCount = records.value.size,
        stats = stats.last24Hours,
        explicitPraise = latestData?.praiseTitle,
    )
}
