/*
 * Display data for one selectable option: id, text or string-resource label, tint, and an optional
 * vector icon, image or emoji, plus flags for icon and text-only display.
 */
package com.zenladex.ddot

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class StoolOptionUi(
    val id: String,
    val label: String,
    val icon: ImageVector? = null,
    val tint: Color,
    val imageRes: Int? = null,
    val showsIcon: Boolean = true,
    val textOnly: Boolean = false,
    val emoji: String? = null,
    @StringRes val labelRes: Int? = null,
)
