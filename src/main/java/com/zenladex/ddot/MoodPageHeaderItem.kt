/*
 * Renders MoodPageHeader from the shared record list's size, stats.last24Hours and the optional
 * dashboard state's status title.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.zenladex.ddot.api.models.WellnessRecord

internal class MoodPageHeaderItem(
    private val stats: MoodDetailStats,
    private val latestData: MoodDashboardState?,
    private val records: MutableState<List<WellnessRecord>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // A null latestData passes a null title, and reading records.value here recomposes the
        // header when the list changes.
        MoodPageHeader(
            recordCount = records.value.size,
            last24Hours = stats.last24Hours,
            statusTitle = latestData?.statusTitle,
        )
    }
}
