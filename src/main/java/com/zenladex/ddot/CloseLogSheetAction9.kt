package com.zenladex.ddot

import androidx.compose.runtime.MutableState

/** Same as [CloseLogSheetAction7]. */
@Suppress("FunctionName")
internal fun CloseLogSheetAction9(activeLogSheet: MutableState<WellnessLogSheet?>): () -> Unit =
    { activeLogSheet.value = null }
