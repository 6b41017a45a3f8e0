/*
 * Wraps an insights card state and, when invoked inside composition, draws it as a full-width
 * InsightsCard with no callbacks.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class NewHomeInsightsContent(
    private val insightsCardState: HomeInsightsCardState,
) {
    @Composable
    operator fun invoke() {
        InsightsCard(
            state = insightsCardState,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
