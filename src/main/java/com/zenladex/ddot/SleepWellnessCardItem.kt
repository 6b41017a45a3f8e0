/*
 * Captures a sleep card state, a loading flag, and log and detail callbacks, then draws
 * WellnessSleepCard when invoked from a lazy list item scope.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class SleepWellnessCardItem (private val sleepWellnessCardState: SleepWellnessCardState,
                             private val isLoadingSleep: Boolean,
                             private val onLogSleep: () -> Unit,
                             private val onOpenSleepDetails: () -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke() {
        WellnessSleepCard(
            state = sleepWellnessCardState,
            isLoading = isLoadingSleep,
            onLog = onLogSleep,
            onOpenDetail = onOpenSleepDetails
        )
    }
}
