/*
 * Lazy-list item content that shows BpUpdateButton, whose click sets the shared
 * showCreateSheetDelegate state to true.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CreateButtonItemContent(
    val showCreateSheetDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // remember keeps one lambda instance across recompositions.
        BpUpdateButton(
            remember { { showCreateSheetDelegate.value = true } },
        )
    }
}
