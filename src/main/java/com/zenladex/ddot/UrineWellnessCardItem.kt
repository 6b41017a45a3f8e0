/*
 * Captures a urine card state, a loading flag, and log and detail callbacks, then draws
 * WellnessUrineCard when invoked from a lazy list item scope.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class UrineWellnessCardItem (private val urineWellnessCardState: UrineWellnessCardState,
                             private val isLoadingUrine: Boolean,
                             private val onLogUrine: () -> Unit,
                             private val onOpenUrineDetails: () -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke() {
        WellnessUrineCard(
            state = urineWellnessCardState,
            isLoading = isLoadingUrine,
            onLog = onLogUrine,
            onOpenDetail = onOpenUrineDetails
        )
    }
}
