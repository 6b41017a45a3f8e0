/*
 * Lazy-list item showing the new-entry button, which sets a shared flag to open the create sheet.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.RecoveryLogNewButtonItem(showCreateSheet: MutableState<Boolean>) {
    // The handler is created once and only sets the flag to true, never back to false.
    RecoveryLogNewButton(remember { { showCreateSheet.value = true } })
}
