/*
 * Shows the update button. A click on it sets the shared showCreateSheet state to true.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class BmiLogsUpdateItem(private val showCreateSheet: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // remember keeps one click lambda across recompositions.
        BmiUpdateButton(onClick = remember { { showCreateSheet.value = true } })
    }
}
