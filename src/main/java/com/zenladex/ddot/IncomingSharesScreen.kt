package com.zenladex.ddot

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.ShareRepository
import com.zenladex.ddot.api.models.ShareDto
import kotlinx.coroutines.CoroutineScope

/** Reloads the profiles shared with the user into [shares]; a failure keeps the list and sets [errorMessage]. */
internal fun refreshIncomingShares(
    scope: CoroutineScope, isLoading: MutableState<Boolean>, errorMessage: MutableState<String?>,
    shareRepository: ShareRepository, shares: MutableState<List<ShareDto>>
) = refreshShares(scope, isLoading, errorMessage, shares) { shareRepository.listIncomingShares() }

/** Profiles others share with the user: pending invites (accept, decline) and accepted ones (open, remove). */
@Composable
fun IncomingSharesScreen(navController: NavHostController) = ShareListScreen(
    navController, R.string.profile_menu_incoming_shares, stringResource(R.string.settings_incoming_empty_body),
    refresh = { refreshIncomingShares(scope, isLoading, errorMessage, shareRepository, shares) },
    pendingTitle = stringResource(R.string.settings_incoming_pending_section),
    pendingRows = { column, pending ->
        PendingSharesColumn(
            pending, actionInProgressShareId, scope, bannerMessage, shareRepository,
            isLoading, errorMessage, shares, context, pendingConfirm
        )(column)
    },
    acceptedTitle = stringResource(R.string.settings_incoming_accepted_section),
    acceptedRows = { column, accepted -> AcceptedSharesColumn(accepted, actionInProgressShareId, pendingConfirm, navController)(column) },
    confirm = {
        ShareConfirmationRunner(
            it, actionInProgressShareId, bannerMessage, shareRepository, context,
            scope, isLoading, errorMessage, shares
        ).run()
    }
)
