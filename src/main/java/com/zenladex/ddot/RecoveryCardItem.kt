/*
 * Adds the recovery card to a lazy list under a fixed key, passing its state, loading flag and
 * callbacks through unchanged.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Adds the recovery card as one keyed lazy-list item.
 */
internal fun LazyListScope.recoveryCardItem(
    recoveryWellnessCardState: RecoveryWellnessCardState,
    isLoadingRecovery: Boolean,
    onLogRecovery: () -> Unit,
    onOpenRecoveryDetails: () -> Unit
) {
    // The key must be unique within the list.
    item(key = "recovery") {
        WellnessRecoveryCard(
            state = recoveryWellnessCardState,
            isLoading = isLoadingRecovery,
            onLog = onLogRecovery,
            onOpenDetail = onOpenRecoveryDetails
        )
    }
}
