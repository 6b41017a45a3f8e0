/*
 * Holds the home screen's blood sugar card state and two chart callbacks, and draws them as a
 * full-width reading card when the instance is invoked from composition.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class NewHomeBloodSugarContent(
    private val bloodSugarCardState: HomeBloodSugarCardState,
    private val onChartAddTap: () -> Unit,
    private val onChartRangeSelected: (GlucoseChartRange) -> Unit,
) {
    /**
     * Both callbacks pass through unchanged, so chart taps reach the constructor's handlers.
     */
    @Composable
    operator fun invoke() {
        BloodSugarReadingCard(
            state = bloodSugarCardState,
            modifier = Modifier.fillMaxWidth(),
            onChartAddTap = onChartAddTap,
            onChartRangeSelected = onChartRangeSelected,
        )
    }
}
