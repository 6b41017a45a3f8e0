package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Adds the recovery card as one unkeyed lazy-list item; isLoadingRecovery becomes isSubmittingLog.
 */
private fun LazyListScope.recoveryCardItem(
    recoveryWellnessCardState: RecoveryWellnessCardState,
    isLoadingRecovery: Boolean,
    onLogRecovery: () -> Unit,
    onOpenRecoveryDetails: () -> Unit
) {
    item {
        WellnessRecoveryCard(
            state = recoveryWellnessCardState,
            isSubmittingLog = isLoadingRecovery,
            onLogClick = onLogRecovery,
            onOpenDetails = onOpenRecoveryDetails
        )
    }
}
