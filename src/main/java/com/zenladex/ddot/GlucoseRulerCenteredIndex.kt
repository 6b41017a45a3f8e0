package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyListState

// Reads the index of the tick currently centered in the glucose ruler.
internal class GlucoseRulerCenteredIndex(
    private val listState: LazyListState,
) : Function0<kotlin.Int?> {
    /**
     * Recomputed from the current list state on every call. Nothing is cached.
     */
    override fun invoke(): kotlin.Int? {
        return glucoseRulerCenteredIndex(listState)
    }
}
