/*
 * Draws the date filter bar as a lazy list item from the shared filter and custom range states. It
 * hands the bar a setter for quick filters and a click handler that starts the two-picker custom
 * range flow.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.util.Date

internal class MedicationsLogsDateFilterItem(
    private val selectedFilter: MutableState<MedicationsLogsTimeFilter>,
    private val customFrom: MutableState<Date>,
    private val customTo: MutableState<Date>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading each state's value here makes this item recompose when the filter or either
        // range bound changes.
        val filter = selectedFilter.value
        val from = customFrom.value
        val to = customTo.value
        // remember keeps one setter instance across recompositions, while the custom click handler
        // below is rebuilt on each one.
        val onSelect = remember { SelectedFilterSetter(selectedFilter) }
        MedLogsDateFilterBar(selected = filter, from = from, to = to, onSelect = onSelect, onCustomClick = DateFilterFromClick(context, customFrom, customTo, selectedFilter))
    }
}
