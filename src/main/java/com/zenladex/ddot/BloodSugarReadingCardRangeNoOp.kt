package com.zenladex.ddot

// Chart range selection is ignored
internal object BloodSugarReadingCardRangeNoOp : (GlucoseChartRange) -> Unit {
    /**
     * Discards the selected range; calling this has no effect.
     */
    override fun invoke(selected: GlucoseChartRange) {
    }
}
