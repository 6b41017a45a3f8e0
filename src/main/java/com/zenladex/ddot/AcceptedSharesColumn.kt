/*
 * Renders accepted shares as lifecycle rows in the caller's column, with thin dividers between
 * consecutive rows. Row actions come from the lifecycle policy for the incoming view, and a row
 * shows progress while the shared in-progress id equals its share id. Removal only stores a
 * confirmation request in shared state for another handler, while tapping a row navigates to that
 * share's profile route.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.models.ShareAvailableAction
import com.zenladex.ddot.api.models.ShareDto
import com.zenladex.ddot.api.models.ShareLifecycleUiPolicy
import com.zenladex.ddot.api.models.ShareListView

internal class AcceptedSharesColumn(
    private val accepted: List<ShareDto>,
    private val actionInProgressShareId: MutableState<String?>,
    private val pendingConfirm: MutableState<ShareConfirmAction?>,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        accepted.forEachIndexed { index, share ->
            LifecycleShareRow(
                title = share.displayName,
                subtitle = "${share.relationship} • ${share.createdAt}",
                actions = ShareLifecycleUiPolicy.visibleActions(share, ShareListView.INCOMING),
                actionInProgress = actionInProgressShareId.value == share.id,
                onActionSelected = { action: ShareAvailableAction ->
                    when (action) {
                        // Only REMOVE is handled; any other action the policy exposes does nothing
                        // here.
                        ShareAvailableAction.REMOVE -> pendingConfirm.value = ShareConfirmAction(kind = ShareConfirmKind.REMOVE, share = share)
                        else -> {}
                    }
                },
                showChevron = true,
                onOpenShare = {
                    navController.navigate(
                        SharedProfileRoutes.route(
                            shareId = share.id,
                            displayName = share.displayName,
                        ),
                    )
                },
            )
            // Comparing with lastIndex skips the divider after the final row, so three shares give
            // two dividers.
            if (index != accepted.lastIndex) {
                HorizontalDivider(thickness = 0.5.dp, color = SettingsDivider)
            }
        }
    }
}
