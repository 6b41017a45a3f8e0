/*
 * Renders TipsCard as a parameterless composable that holds only the callback for opening all
 * tips.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenladex.ddot.home.tips.TipsCard

private class TipsCardContent(
    private val onOpenAllTips: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // No state or loading flag is passed, only the callback and the same full-width modifier
        // with 20 dp side padding.
        TipsCard(
            onOpenAllTips = onOpenAllTips,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 0.dp),
        )
    }
}
