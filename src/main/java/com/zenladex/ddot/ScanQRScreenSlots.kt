/*
 * Supplies a preview that renders ScanQRContent with no-op callbacks.
 */
package com.zenladex.ddot

import androidx.compose.runtime.Composable

internal object ScanQRScreenSlots {
    @PublishedApi
    internal val preview: @Composable () -> Unit = { ScanQRContent({}, {}) }
}
