/*
 * Holds composable slot lambdas for the QR scanner screen, created once inside the object; each
 * either delegates to the field and button slot objects or renders QRScannerContent for previews.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object QRScannerScreenSlots {
    @PublishedApi
    internal val payloadPlaceholder: @Composable () -> Unit = { QRScannerScreenFieldSlots.payloadPlaceholder() }

    /**
     * The RowScope receiver is passed on as an explicit argument to the button slot.
     */
    @PublishedApi
    internal val cameraAccessButtonLabel: @Composable RowScope.() -> Unit = { QRScannerScreenButtonSlots.cameraAccessButtonLabel(this) }

    // Preview content with a sample sensor code; every callback is a no-op.
    @PublishedApi
    internal val preview: @Composable () -> Unit = {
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
