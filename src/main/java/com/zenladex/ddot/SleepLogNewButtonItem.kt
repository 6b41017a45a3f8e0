/*
 * A lazy-list item that shows the new-entry button, wired to set showCreateSheet.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun LazyItemScope.SleepLogNewButtonItem(
    showCreateSheet: MutableState<Boolean>,
) {
    // With no keys, remember keeps the first action and its first state reference.
    SleepLogNewButton(remember { SetShowCreateSheetAction(showCreateSheet) })
}
