/*
 * Wraps the quick-links row as a parameterless composable lambda that passes its two navigation
 * callbacks through and fixes the row's layout.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class NewHomeQuickLinksContent(
    private val onOpenWellness: () -> Unit,
    private val onOpenBloodDonors: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        NewHomeQuickLinksRow(
            onOpenWellness = onOpenWellness,
            onOpenBloodDonors = onOpenBloodDonors,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }
}
