package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class BmiLogsUpdateItem(private val showCreateSheet: MutableState<Boolean>) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        // remember keeps one click lambda across recompositions, bound to the first
        // showCreateSheet seen.
        BmiUpdateButton(onClick = remember { { showCreateSheet.value = true } })
    }
}
