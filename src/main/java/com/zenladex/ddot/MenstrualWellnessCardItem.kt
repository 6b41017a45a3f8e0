/*
 * Captures a menstrual card state, a loading flag and a log callback, then draws
 * WellnessMenstrualCard from a lazy list item; unlike the other card items, it passes no detail
 * callback.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class MenstrualWellnessCardItem (private val menstrualWellnessCardState: MenstrualWellnessCardState,
                                 private val isLoadingMenstrual: Boolean,
                                 private val onLogMenstrual: () -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke() {
        WellnessMenstrualCard(
            state = menstrualWellnessCardState,
            isLoading = isLoadingMenstrual,
            onLog = onLogMenstrual
        )
    }
}
