/*
 * Shows the button text in semi-bold: "Sharing..." when isSharing is true and "Share Profile"
 * otherwise; it can only be called within a Row's content.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.SharePermissionsButtonLabel(isSharing: Boolean) {
    Text(
        if (isSharing) "Sharing..." else "Share Profile",
        fontWeight = FontWeight.SemiBold
    )
}
