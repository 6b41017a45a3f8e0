/*
 * Renders an insights card state as a full-width trends card, passing the diet-entry callback
 * through unchanged when the instance is invoked as a composable.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class NewHomeInsightsTrendsContent(
    private val insightsCardState: HomeInsightsCardState,
    private val onEnterDiet: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        InsightsTrendsCard(
            state = insightsCardState,
            modifier = Modifier.fillMaxWidth(),
            onEnterDiet = onEnterDiet,
        )
    }
}
