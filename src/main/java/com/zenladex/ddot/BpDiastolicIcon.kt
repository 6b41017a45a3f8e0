package com.zenladex.ddot

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Same as BpSystolicIcon except the icon and the BpDiastolic tint; also 18.dp
 * and skipped by screen readers.
 */
@JvmField
internal val BpDiastolicIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.WaterDrop,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = BpDiastolic
    )
}
