/*
 * Shows a full-width finger-stick banner whose manual-entry action calls the stored callback.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class NewHomeManualBannerContent(
    private val onEnterManual: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Padding is applied after fillMaxWidth, so the banner keeps full width with 6 dp above
        // and 4 dp below.
        FingerStickRibbonBanner(
            onEnterManual = onEnterManual,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 4.dp),
        )
    }
}
