/*
 * Renders the lazy-list row shown when a scan found no sensors, offering a rescan.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class ConnectD3NoSensorsItem(
    private val onRefresh: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Scan Again calls onRefresh directly, and the card's text never changes.
        PermissionCard(
            "No D3 sensors found",
            "Keep the transmitter nearby and rescan. This screen now shows only real advertised device names or serials, not guessed nearby devices.",
            "Scan Again", onRefresh
        )
    }
}
