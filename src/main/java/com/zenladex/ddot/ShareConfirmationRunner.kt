/*
 * Carries out a confirmed reject or remove of a share, then reconciles the incoming-share list.
 * run marks the share as busy and calls the repository. On success, or on a conflict or
 * unavailable error, it refreshes the list through refreshIncomingShares; other errors only set
 * the banner. The busy marker is cleared after either outcome.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.ShareRepository
import com.zenladex.ddot.api.models.ShareDto
import com.zenladex.ddot.api.toDisplayMessage
import kotlinx.coroutines.CoroutineScope

class ShareConfirmationRunner(
    private val confirm: ShareConfirmAction,
    private val actionInProgressShareId: MutableState<String?>,
    private val bannerMessage: MutableState<String?>,
    private val shareRepository: ShareRepository,
    private val context: Context,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val shares: MutableState<List<ShareDto>>,
) {
    suspend fun run() {
        // Recording the id first lets observers tell which share has a request in flight until it
        // is reset below.
        actionInProgressShareId.value = confirm.share.id
        // Clears any earlier banner so a stale message is not shown beside this attempt's result.
        bannerMessage.value = null
        runCatching {
            when (confirm.kind) {
                ShareConfirmKind.REJECT -> shareRepository.rejectShare(confirm.share.id)
                ShareConfirmKind.REMOVE -> shareRepository.removeShare(confirm.share.id)
                else -> throw IllegalStateException(context.getString(R.string.settings_share_unsupported_in))
            }
        }.onSuccess {
            refreshIncomingShares(
                scope = scope,
                isLoading = isLoading,
                errorMessage = errorMessage,
                shareRepository = shareRepository,
                shares = shares,
            )
        }.onFailure { exception ->
            when {
                // A conflict shows no banner; the list is just refreshed.
                exception.isShareConflict() -> {
                    refreshIncomingShares(
                        scope = scope,
                        isLoading = isLoading,
                        errorMessage = errorMessage,
                        shareRepository = shareRepository,
                        shares = shares,
                    )
                }

                exception.isShareUnavailable() -> {
                    bannerMessage.value = context.getString(R.string.settings_share_unavailable)
                    refreshIncomingShares(
                        scope = scope,
                        isLoading = isLoading,
                        errorMessage = errorMessage,
                        shareRepository = shareRepository,
                        shares = shares,
                    )
                }

                else -> {
                    bannerMessage.value = exception.toDisplayMessage()
                }
            }
        }
        actionInProgressShareId.value = null
    }
}
