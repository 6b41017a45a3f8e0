/*
 * Renders pending incoming shares as lifecycle rows, with thin dividers between consecutive rows
 * and a pending suffix in each subtitle. Accepting runs in the given coroutine scope: it marks the
 * share as in progress, clears the banner, calls the repository, and then refreshes the incoming
 * list or shows a message depending on the outcome. Rejecting only stores a confirmation request
 * in shared state. The loading, error, shares and banner states are owned by the caller and are
 * passed on to the refresh routine.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenladex.ddot.api.ShareRepository
import com.zenladex.ddot.api.models.ShareAvailableAction
import com.zenladex.ddot.api.models.ShareDto
import com.zenladex.ddot.api.models.ShareLifecycleUiPolicy
import com.zenladex.ddot.api.models.ShareListView
import com.zenladex.ddot.api.toDisplayMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PendingSharesColumn(
    private val pending: List<ShareDto>,
    private val actionInProgressShareId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val bannerMessage: MutableState<String?>,
    private val shareRepository: ShareRepository,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val shares: MutableState<List<ShareDto>>,
    private val context: Context,
    private val pendingConfirm: MutableState<ShareConfirmAction?>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        pending.forEachIndexed { index, share ->
            LifecycleShareRow(
                title = share.displayName,
                subtitle = "${share.relationship} • ${stringResource(id = R.string.settings_shared_pending_suffix)}",
                actions = ShareLifecycleUiPolicy.visibleActions(share, ShareListView.INCOMING),
                actionInProgress = actionInProgressShareId.value == share.id,
                onActionSelected = { action: ShareAvailableAction ->
                    when (action) {
                        // Launched from the click callback, so the composable itself never waits
                        // for the repository result.
                        ShareAvailableAction.ACCEPT -> scope.launch {
                            actionInProgressShareId.value = share.id
                            bannerMessage.value = null
                            // runCatching turns any thrown failure into a Result, so the branches
                            // below decide the outcome and the in-progress marker is still
                            // cleared.
                            val result = runCatching { shareRepository.acceptShare(share.id) }
                            if (result.isSuccess) {
                                refreshIncomingShares(scope, isLoading, errorMessage, shareRepository, shares)
                            }
                            val error = result.exceptionOrNull()
                            if (error != null) {
                                // A conflict refreshes silently, leaving the banner empty because
                                // it was cleared above; an unavailable share sets the banner and
                                // also refreshes; any other error only shows its display message
                                // without refreshing.
                                if (error.isShareConflict()) {
                                    refreshIncomingShares(scope, isLoading, errorMessage, shareRepository, shares)
                                } else if (error.isShareUnavailable()) {
                                    bannerMessage.value = context.getString(R.string.settings_share_unavailable)
                                    refreshIncomingShares(scope, isLoading, errorMessage, shareRepository, shares)
                                } else {
                                    bannerMessage.value = error.toDisplayMessage()
                                }
                            }
                            // Reset after every outcome, so the row leaves its progress state
                            // whether acceptance succeeded or failed.
                            actionInProgressShareId.value = null
                        }
                        ShareAvailableAction.REJECT -> pendingConfirm.value = ShareConfirmAction(kind = ShareConfirmKind.REJECT, share = share)
                        else -> {}
                    }
                },
            )
            if (index != pending.lastIndex) {
                HorizontalDivider(thickness = 0.5.dp, color = SettingsDivider)
            }
        }
    }
}
