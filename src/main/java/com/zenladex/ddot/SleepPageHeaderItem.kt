/*
 * A lazy-list item that builds the page header from the record count, the last-24-hours statistic
 * and the latest status title.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.WellnessRecord

@Composable
internal fun LazyItemScope.SleepPageHeaderItem(
    stats: SleepDetailStats,
    latestData: SleepDashboardState?,
    records: MutableState<List<WellnessRecord>>,
) {
    // A null latestData passes a null title, and reading records.value recomposes the header when
    // the list changes.
    SleepPageHeader(
        records.value.size,
        stats.last24Hours,
        latestData?.statusTitle,
    )
}
