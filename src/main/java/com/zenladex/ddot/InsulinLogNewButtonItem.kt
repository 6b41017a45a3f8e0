/*
 * Lazy-list item showing the new-log button, whose click sets showCreateSheet to true.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class InsulinLogNewButtonItem(
    private val showCreateSheet: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Remembered with no keys, so one click lambda is kept across recompositions.
        InsulinLogNewButton(onClick = remember { { showCreateSheet.value = true } })
    }
}
