/*
 * Renders one lifecycle row per accepted outgoing share inside a settings list card, with thin
 * dividers between rows. Each row's title is the recipient name, falling back to the display name,
 * and its actions are the policy's outgoing actions minus permission updates. Picking Revoke
 * revokes nothing here; it only stores a ShareConfirmAction in pendingConfirm, so the caller must
 * watch that state to show the confirmation. A row shows progress while actionInProgressShareId
 * equals its share id.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenladex.ddot.api.models.ShareAvailableAction
import com.zenladex.ddot.api.models.ShareDto
import com.zenladex.ddot.api.models.ShareLifecycleUiPolicy
import com.zenladex.ddot.api.models.ShareListView

/** Accepted outgoing shares — Revoke asks for confirmation through [ShareConfirmAction]. */
internal class SharedWithAcceptedRows(
    private val accepted: List<ShareDto>,
    private val actionInProgressShareId: MutableState<String?>,
    private val pendingConfirm: MutableState<ShareConfirmAction?>,
) {
    @Composable
    operator fun invoke(settingsListCard: ColumnScope) {
        accepted.forEachIndexed { idx, s ->
            val name = s.recipientName ?: s.displayName
            // Uses the creation time when the recipient phone is null.
            val sub = "${s.relationship} • ${s.recipientPhone ?: s.createdAt}"
            // UPDATE_PERMISSIONS is not offered for accepted shares.
            val acceptedActions = ShareLifecycleUiPolicy.visibleActions(s, ShareListView.OUTGOING)
                .filter { it != ShareAvailableAction.UPDATE_PERMISSIONS }
            LifecycleShareRow(
                title = name,
                subtitle = sub,
                actions = acceptedActions,
                actionInProgress = actionInProgressShareId.value == s.id,
                onActionSelected = { action ->
                    when (action) {
                        // Revoke is deferred to a confirmation step instead of acting directly.
                        ShareAvailableAction.REVOKE ->
                            pendingConfirm.value = ShareConfirmAction(ShareConfirmKind.REVOKE, s)
                        else -> {}
                    }
                },
            )
            // Drawn after every row except the last, so three shares give two dividers and an
            // empty list draws nothing.
            if (idx != accepted.lastIndex) HorizontalDivider(Modifier, thickness = 0.5.dp, color = SettingsDivider)
        }
    }
}
