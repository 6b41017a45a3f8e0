package com.zenladex.ddot

import androidx.compose.runtime.Composable

internal object ComposableSingletons_ScanQRScreenKt {
    /**
     * Both callbacks are empty, so actions in this content do nothing.
     */
    @PublishedApi
    internal val `lambda-1`: @Composable () -> Unit = { ScanQRContent({}, {}) }
}
