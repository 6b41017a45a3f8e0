/*
 * Describes one profile menu entry: its label, click action and text colour.
 */
package com.zenladex.ddot

import androidx.compose.ui.graphics.Color

internal data class ProfileMenuRow(
    val title: String,
    val onClick: () -> Unit,
    val textColor: Color = Color.Black
)
