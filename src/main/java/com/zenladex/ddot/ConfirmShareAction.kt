/*
 * Runs a cancel or revoke request for one share and reports the outcome through Compose state. It
 * marks the share as in progress and clears the banner, runs the repository call inside
 * runCatching, then either refreshes the list or sets a banner, depending on the error. The
 * in-progress marker is cleared on every exit path, including cancellation.
 */
package com.zenladex.ddot

import android.content.Context

import androidx.compose.runtime.MutableState

import com.zenladex.ddot.api.ShareRepository
import com.zenladex.ddot.api.models.ShareDto
import com.zenladex.ddot.api.toDisplayMessage

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun confirmShareAction(
    action: ShareConfirmAction,
    actionInProgressShareId: MutableState<String?>,
    bannerMessage: MutableState<String?>,
    shareRepository: ShareRepository,
    context: Context,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    shares: MutableState<List<ShareDto>>
) {
    // Set before the request so the UI can tell which share is busy; the banner is cleared so an
    // earlier message does not outlive this attempt.
    actionInProgressShareId.value = action.share.id
    bannerMessage.value = null

    // runCatching captures every throwable, including the one from error() for unsupported kinds,
    // so all failures reach onFailure below.
    val actionResult = runCatching {
        when (action.kind) {
            ShareConfirmKind.CANCEL -> shareRepository.cancelShare(action.share.id)
            ShareConfirmKind.REVOKE -> shareRepository.revokeShare(action.share.id)
            else -> error(context.getString(R.string.settings_share_unsupported_out))
        }
    }

    actionResult
        .onSuccess {
            refreshList(
                scope = scope,
                isLoading = isLoading,
                errorMessage = errorMessage,
                shareRepository = shareRepository,
                shares = shares
            )
        }
        .onFailure { throwable ->
            if (throwable is CancellationException) {
                // The marker is cleared before rethrowing, because the reset at the end of the
                // function is skipped once the exception propagates.
                actionInProgressShareId.value = null
                throw throwable
            }
            when {
                // A conflict refreshes the list without a banner, so the screen shows the share's
                // current state instead of an error.
                throwable.isShareConflict() -> {
                    refreshList(
                        scope = scope,
                        isLoading = isLoading,
                        errorMessage = errorMessage,
                        shareRepository = shareRepository,
                        shares = shares
                    )
                }

                // Unavailable shares get a fixed banner and a refresh.
                throwable.isShareUnavailable() -> {
                    bannerMessage.value = context.getString(R.string.settings_share_unavailable)
                    refreshList(
                        scope = scope,
                        isLoading = isLoading,
                        errorMessage = errorMessage,
                        shareRepository = shareRepository,
                        shares = shares
                    )
                }

                else -> {
                    // Any other failure shows its display message and leaves the list untouched.
                    bannerMessage.value = throwable.toDisplayMessage()
                }
            }
        }

    actionInProgressShareId.value = null
}
