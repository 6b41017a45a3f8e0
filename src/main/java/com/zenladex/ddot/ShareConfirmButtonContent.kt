/*
 * Renders the confirm label as Text in SettingsRed, inside a Row such as a button body.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ShareConfirmButtonContent(
    confirmLabel: String
) {
    Text(
        text = confirmLabel,
        color = SettingsRed
    )
}
