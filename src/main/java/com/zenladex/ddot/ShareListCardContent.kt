/*
 * Lays out the share list inside a column card. Each share becomes a ShareRow, and a thin divider
 * separates neighbouring rows.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.zenladex.ddot.api.models.ShareDto

@Composable
private fun ColumnScope.ShareListCardContent(
    shares: MutableState<List<ShareDto>>
) {
    shares.value.forEachIndexed { index, share ->
        ShareRow(
            title = share.recipientName ?: share.displayName,
            subtitle = "${share.relationship} • ${share.recipientPhone ?: share.createdAt}"
        )
        // Skipping the last index means no divider is drawn below the final row.
        if (index != shares.value.lastIndex) {
            HorizontalDivider(thickness = 0.5.dp, color = SettingsDivider)
        }
    }
}
