/*
 * Captures a stool card state, a loading flag and two callbacks, then draws WellnessBowelCard when
 * invoked from a lazy list item scope.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class BowelWellnessCardItem (private val stoolWellnessCardState: StoolWellnessCardState,
                             private val isLoadingStool: Boolean,
                             private val onLogBowel: () -> Unit,
                             private val onOpenBowelDetails: () -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke() {
        WellnessBowelCard(
            state = stoolWellnessCardState,
            isLoading = isLoadingStool,
            onLog = onLogBowel,
            onOpenDetail = onOpenBowelDetails
        )
    }
}
