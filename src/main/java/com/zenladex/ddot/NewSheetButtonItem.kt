/*
 * Renders MoodLogNewButton, and a click sets the shared showCreateSheet flag to true.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class NewSheetButtonItem(
    private val showCreateSheet: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Remembered without keys, so one callback is kept for this item's whole time in
        // composition.
        val onClick = remember {
            { showCreateSheet.value = true }
        }
        MoodLogNewButton(
            onClick = onClick,
        )
    }
}
