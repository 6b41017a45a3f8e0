package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.zenladex.ddot.api.models.WellnessRecord

/**
 * latest is required; latestData may be null and is passed to the card unchanged.
 */
private class MoodLatestCheckInItem(
    private val latest: WellnessRecord,
    private val latestData: MoodDashboardState?,
) {
    @Composable
    fun LazyItemScope.Content() {
        MoodLatestCheckInCard(
            record = latest,
            latestData = latestData,
        )
    }
}
