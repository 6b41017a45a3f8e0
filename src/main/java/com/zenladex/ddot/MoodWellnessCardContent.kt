/*
 * Turns mood wellness state into a stored composable. The constructor captures the state, the
 * loading flag and the add and open-details callbacks, and invoke hands them to WellnessMoodCard
 * with a full-width, side-padded modifier.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class MoodWellnessCardContent(
    private val moodWellnessCardState: MoodWellnessCardState,
    private val isLoadingMoodWellness: Boolean,
    private val onAddMood: () -> Unit,
    private val onOpenMoodDetails: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // onAddMood is wired to the card's onLog, and onOpenMoodDetails to onOpenDetail.
        WellnessMoodCard(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 0.dp),
            state = moodWellnessCardState,
            isLoading = isLoadingMoodWellness,
            onLog = onAddMood,
            onOpenDetail = onOpenMoodDetails,
        )
    }
}
