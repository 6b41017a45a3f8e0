/*
 * Packages the recovery wellness state, a loading flag and two callbacks into an object callable
 * as a composable lambda, whose invoke renders WellnessRecoveryCard at full width with 20 dp
 * horizontal padding.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The fields are immutable, so every invoke renders the values given at construction, and updated
 * state needs a fresh instance.
 */
private class RecoveryWellnessCardContent(
    private val recoveryWellnessCardState: RecoveryWellnessCardState,
    private val isLoadingRecoveryWellness: Boolean,
    private val onAddRecovery: () -> Unit,
    private val onOpenRecoveryDetails: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        WellnessRecoveryCard(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 0.dp),
            state = recoveryWellnessCardState,
            isLoading = isLoadingRecoveryWellness,
            onLog = onAddRecovery,
            onOpenDetail = onOpenRecoveryDetails,
        )
    }
}
