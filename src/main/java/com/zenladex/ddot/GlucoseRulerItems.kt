package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.unit.Dp

// LazyRow content of the glucose ruler: one tick per value from 20 to 600,
// marking the selected value and every fifth tick.
internal class GlucoseRulerItems(
    private val value: Int,
    private val itemWidth: Dp,
): Function1<LazyListScope, kotlin.Unit> {
    override fun invoke(scope: LazyListScope) {
        // 581 items cover 20..600 inclusive (600 - 20 + 1). Index i maps to value i + 20, the same
        // mapping the collector uses.
        scope.items(count = 581) { i ->
            val tickValue = i + 20
            RulerTick(
                tickValue,
                tickValue == value,
                tickValue % 5 == 0,
                itemWidth
            )
        }
    }
}
