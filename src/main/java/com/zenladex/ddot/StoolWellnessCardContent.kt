/*
 * Wraps WellnessBowelCard in a parameterless composable. The state, loading flag and callbacks
 * captured at construction reach the card unchanged each time invoke runs, along with a
 * full-width, horizontally padded modifier.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class StoolWellnessCardContent(
    private val stoolWellnessCardState: StoolWellnessCardState,
    private val isLoadingStoolWellness: Boolean,
    private val onAddBowelMovement: () -> Unit,
    private val onOpenBowelDetails: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The stool state feeds a card named for bowel data, and onAddBowelMovement becomes its
        // onLog.
        WellnessBowelCard(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 0.dp),
            state = stoolWellnessCardState,
            isLoading = isLoadingStoolWellness,
            onLog = onAddBowelMovement,
            onOpenDetail = onOpenBowelDetails,
        )
    }
}
