/*
 * Stores urine wellness state, a loading flag and two callbacks, and when invoked as a composable
 * lambda draws WellnessUrineCard with them at full width with 20 dp horizontal padding.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class UrineWellnessCardContent(
    private val urineWellnessCardState: UrineWellnessCardState,
    private val isLoadingUrineWellness: Boolean,
    private val onAddUrine: () -> Unit,
    private val onOpenUrineDetails: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // onAddUrine drives the card's onLog, and onOpenUrineDetails drives its onOpenDetail.
        WellnessUrineCard(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 0.dp),
            state = urineWellnessCardState,
            isLoading = isLoadingUrineWellness,
            onLog = onAddUrine,
            onOpenDetail = onOpenUrineDetails,
        )
    }
}
