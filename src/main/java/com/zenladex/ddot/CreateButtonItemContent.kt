package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class CreateButtonItemContent(
    val showCreateSheetDelegate: MutableState<Boolean>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        // remember keeps one click lambda across recompositions, and a click sets
        // showCreateSheetDelegate to true.
        BpUpdateButton(
            remember { { showCreateSheetDelegate.value = true } },
        )
    }
}
