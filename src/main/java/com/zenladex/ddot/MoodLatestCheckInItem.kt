package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.zenladex.ddot.api.models.WellnessRecord

/**
 * latest is required; without latestData the card shows the state built from latest.
 */
private class MoodLatestCheckInItem(
    private val latest: WellnessRecord,
    private val latestData: MoodDashboardState?,
) {
    @Composable
    fun LazyItemScope.Content() {
        MoodLatestCheckInCard(
            record = latest,
            state = latestData ?: latest.toMoodDashboardState(),
        )
    }
}
