/*
 * Callback object that writes the chosen range into shared Compose state, so readers of that state
 * recompose.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class TrendsRangeSelector(
    private val chartRange: MutableState<InsightsTrendsRange>
) : (InsightsTrendsRange) -> Unit {
    override fun invoke(range: InsightsTrendsRange) {
        chartRange.value = range
    }
}
