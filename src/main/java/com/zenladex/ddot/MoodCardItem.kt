package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Adds the mood card as one unkeyed lazy-list item; isLoadingMood becomes isSubmittingLog.
 */
private fun LazyListScope.moodCardItem(
    moodWellnessCardState: MoodWellnessCardState,
    isLoadingMood: Boolean,
    onLogMood: () -> Unit,
    onOpenMoodDetails: () -> Unit
) {
    item {
        WellnessMoodCard(
            state = moodWellnessCardState,
            isSubmittingLog = isLoadingMood,
            onLogClick = onLogMood,
            onOpenDetails = onOpenMoodDetails
        )
    }
}
