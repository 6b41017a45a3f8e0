/*
 * Renders each pending outgoing share as a lifecycle row in the settings card, with dividers
 * between rows. The subtitle pairs the relationship with a localized pending suffix. The actions
 * come unfiltered from the policy's outgoing view, and each selection goes to a
 * PendingShareRevokeHandler built from the share and pendingConfirm.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zenladex.ddot.api.models.ShareDto
import com.zenladex.ddot.api.models.ShareLifecycleUiPolicy
import com.zenladex.ddot.api.models.ShareListView

/** Pending outgoing shares, one row each with a divider between rows. */
internal class SharedWithPendingRows(
    private val pending: List<ShareDto>,
    private val actionInProgressShareId: MutableState<String?>,
    private val pendingConfirm: MutableState<ShareConfirmAction?>,
) {
    @Composable
    operator fun invoke(settingsListCard: ColumnScope) {
        pending.forEachIndexed { idx, s ->
            val name = s.recipientName ?: s.displayName
            // The row shows progress only while actionInProgressShareId equals this share's id.
            LifecycleShareRow(
                title = name,
                subtitle = "${s.relationship} • ${stringResource(id = R.string.settings_shared_pending_suffix)}",
                actions = ShareLifecycleUiPolicy.visibleActions(s, ShareListView.OUTGOING),
                actionInProgress = actionInProgressShareId.value == s.id,
                onActionSelected = PendingShareRevokeHandler(s, pendingConfirm),
            )
            // Omitted after the last index, so n rows get n-1 dividers.
            if (idx != pending.lastIndex) HorizontalDivider(Modifier, thickness = 0.5.dp, color = SettingsDivider)
        }
    }
}
