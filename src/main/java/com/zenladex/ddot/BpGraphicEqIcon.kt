/*
 * Draws the GraphicEq material icon at 19.dp with a literal ARGB tint and no content description,
 * so screen readers skip it.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@JvmField
internal val BpGraphicEqIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.GraphicEq,
        contentDescription = null,
        modifier = Modifier.size(19.dp),
        tint = Color(0xFF8C61DB)
    )
}
