/*
 * Callback that stores the chosen time filter in the shared selectedFilter state.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class SelectedFilterSetter(
    private val selectedFilter: MutableState<MedicationsLogsTimeFilter>,
) : (MedicationsLogsTimeFilter) -> Unit {
    override fun invoke(it: MedicationsLogsTimeFilter) { selectedFilter.value = it }
}
