/*
 * Immutable bundle of a vector icon with a title and subtitle for display.
 */
package com.zenladex.ddot

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ShareProfileStepUi(
    val icon: ImageVector,
    val title: String,
    val subtitle: String
)
