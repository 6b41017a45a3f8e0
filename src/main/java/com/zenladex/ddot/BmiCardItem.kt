/*
 * Holds a BMI card state and two callbacks so that a lazy list item can draw WellnessBmiCard just
 * by invoking this object inside its scope.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class BmiCardItem (private val bmiCardState: HomeBmiCardState,
                   private val onLogBmi: () -> Unit,
                   private val onOpenBmiDetails: () -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke() {
        WellnessBmiCard(
            state = bmiCardState,
            onLog = onLogBmi,
            onOpenDetail = onOpenBmiDetails
        )
    }
}
