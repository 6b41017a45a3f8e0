/*
 * Binds sleep wellness state and callbacks to WellnessSleepCard behind the @Composable () -> Unit
 * interface, so a holder can render the card by calling the object with no arguments.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class SleepWellnessCardContent(
    private val sleepWellnessCardState: SleepWellnessCardState,
    private val isLoadingSleepWellness: Boolean,
    private val onAddSleep: () -> Unit,
    private val onOpenSleepDetails: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Passes onAddSleep as onLog and onOpenSleepDetails as onOpenDetail, and the card fills
        // the width minus 20 dp on each side.
        WellnessSleepCard(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 0.dp),
            state = sleepWellnessCardState,
            isLoading = isLoadingSleepWellness,
            onLog = onAddSleep,
            onOpenDetail = onOpenSleepDetails,
        )
    }
}
