/*
 * Binds one chart range to a selection callback and gives back a no-argument handler for that
 * range.
 */
package com.zenladex.ddot

internal class BloodSugarReadingCardRangeSelected(
    private val onRangeSelected: (GlucoseChartRange) -> Unit,
    private val range: GlucoseChartRange,
) : () -> Unit {
    override fun invoke() {
        onRangeSelected(range)
    }
}
