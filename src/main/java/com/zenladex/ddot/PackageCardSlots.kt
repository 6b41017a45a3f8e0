/*
 * Provides two small decorative icon slots, a percent sign and a box, held as static composable
 * fields so every caller shares the same lambda.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Percent
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:function-naming")
object PackageCardSlots {

    @JvmField
    internal val discountPercentIcon: @Composable () -> Unit = @Composable {
            // A null contentDescription marks the icon as decorative for accessibility services,
            // and the size shrinks it from Icon's 24.dp default to 10.dp.
            Icon(
                imageVector = Icons.Default.Percent ,
                contentDescription = null,
                modifier = Modifier.size(10.dp),
            )
        }
    @JvmField
    internal val perDeviceIcon: @Composable () -> Unit = @Composable {
            // Uses the same null description and 10.dp size as the percent icon, so both render at
            // one scale.
            Icon(
                imageVector = Icons.Default.Inventory2,
                contentDescription = null,
                modifier = Modifier.size(10.dp),
            )
        }
}
