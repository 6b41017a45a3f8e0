/*
 * Adds the mood card to a lazy list under a fixed key, passing its state, loading flag and
 * callbacks through unchanged.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Adds the mood card as one keyed lazy-list item.
 */
internal fun LazyListScope.moodCardItem(
    moodWellnessCardState: MoodWellnessCardState,
    isLoadingMood: Boolean,
    onLogMood: () -> Unit,
    onOpenMoodDetails: () -> Unit
) {
    // The key must be unique within the list.
    item(key = "mood") {
        WellnessMoodCard(
            state = moodWellnessCardState,
            isLoading = isLoadingMood,
            onLog = onLogMood,
            onOpenDetail = onOpenMoodDetails
        )
    }
}
