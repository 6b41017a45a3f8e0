package com.zenladex.ddot

import androidx.compose.runtime.MutableState

/** `() -> Unit` that closes the active log sheet. */
@Suppress("FunctionName")
internal fun CloseLogSheetAction(activeLogSheet: MutableState<WellnessLogSheet?>): () -> Unit {
    // The lambda captures the state holder, so each call clears whichever sheet is current.
    return { activeLogSheet.value = null }
}
