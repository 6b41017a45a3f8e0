/*
 * Heart icon drawn at 18 dp in the BpSystolic tint, with no content description, so screen readers
 * skip it.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@JvmField
internal val BpSystolicIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Favorite,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = BpSystolic
    )
}
