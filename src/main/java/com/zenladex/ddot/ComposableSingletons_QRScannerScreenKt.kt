package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each lambda is a val in an object, so it is created once and the same instance is reused on
 * every use.
 */
internal object ComposableSingletons_QRScannerScreenKt {
    @PublishedApi
    internal val `lambda-1`: @Composable () -> Unit = { ComposableSingletons_QRScannerScreenKt1.lambda1() }

    /**
     * This content runs inside a Row, so the RowScope receiver is passed on explicitly to the
     * helper.
     */
    @PublishedApi
    internal val `lambda-2`: @Composable RowScope.() -> Unit = { ComposableSingletons_QRScannerScreenKt2.lambda2(this) }

    // Preview content with a sample sensor code; every callback is a no-op.
    @PublishedApi
    internal val `lambda-3`: @Composable () -> Unit = {
        QRScannerContent(
            true,
            "(21)B8Q7480-7BE2(91)1150",
            false,
            null,
            {},
            {},
            { },
            {},
            { }
        )
    }
}
