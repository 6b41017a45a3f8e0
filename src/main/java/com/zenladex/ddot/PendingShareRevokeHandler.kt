/*
 * Builds the click handler for one share's available actions. Only CANCEL stages a pending
 * confirmation for that share; every other action leaves pendingConfirm unchanged.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

import com.zenladex.ddot.api.models.ShareAvailableAction
import com.zenladex.ddot.api.models.ShareDto

internal fun PendingShareRevokeHandler(
    share: ShareDto,
    pendingConfirm: MutableState<ShareConfirmAction?>
):
    (ShareAvailableAction) -> Unit =
    { action ->
        when (action) {
            ShareAvailableAction.CANCEL -> pendingConfirm.value = ShareConfirmAction(ShareConfirmKind.CANCEL, share)
            else -> {}
        }
    }
