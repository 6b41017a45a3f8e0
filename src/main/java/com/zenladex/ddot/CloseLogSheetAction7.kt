package com.zenladex.ddot

import androidx.compose.runtime.MutableState

/** Same as [CloseLogSheetAction]. */
@Suppress("FunctionName")
internal fun CloseLogSheetAction7(activeLogSheet: MutableState<WellnessLogSheet?>): () -> Unit =
    { activeLogSheet.value = null }
