/*
 * Supplies content for a Row-scoped slot, such as a button's, that shows the given action label as
 * white text.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private class ConnectD3PermissionActionLabel(private val actionLabel: String) {
    @Composable
    operator fun RowScope.invoke() {
        Text(actionLabel, color = Color.White)
    }
}
