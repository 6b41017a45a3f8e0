/*
 * Shows the tab picker as a lazy list item and writes the chosen tab back into the shared
 * selectedTab state.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MedicationsLogsTabItem(
    private val selectedTab: MutableState<MedicationsLogsTab>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val tab = selectedTab.value
        MedLogsTabPicker(tab = tab, onSelect = { selectedTab.value = it })
    }
}
