/*
 * Builds the per-index content of a lazy list: each item is cast to ReadingRowUi and drawn as a
 * ReadingRow with the alert thresholds, and rows near the end ask for more.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

private fun notesContentItemsIndexed(
    items: List<*>,
    alertLowThreshold: Int?,
    alertHighThreshold: Int?,
    readings: List<*>,
    hasMorePages: Boolean,
    isLoadingMore: Boolean,
    onLoadMore: () -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val reading = items[index] as ReadingRowUi
    ReadingRow(
        reading,
        alertLowThreshold,
        alertHighThreshold
    )
    // Request the next page once one of the last three rows is shown
    if (index >= readings.lastIndex - 2 && hasMorePages && !isLoadingMore) {
        // The keys restart the effect when the list grows; with 20 readings, rows 17 to 19 can
        // each request a page.
        LaunchedEffect(index, readings.size, hasMorePages, isLoadingMore) {
            onLoadMore()
        }
    }
}
