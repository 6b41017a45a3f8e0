/*
 * Shows whom the user's profile is shared with, split into pending and accepted sections, on top
 * of a generic share-list scaffold. ShareListScreen builds one ShareListState, and the refresh,
 * row and confirm lambdas it receives are extensions on that state, so they all read and write the
 * same shares, loading flag, messages and pending confirmation. The refresh runs once when the
 * screen enters composition. refreshShares launches the load, then either replaces the list or
 * keeps it and records an error. While pendingConfirm holds an action, a dialog is shown;
 * confirming clears it and launches the confirm lambda on the screen's scope.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.ShareRepository
import com.zenladex.ddot.api.models.ShareDto
import com.zenladex.ddot.api.toDisplayMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reloads the user's outgoing shares into [shares]; a failure keeps the list and sets [errorMessage]. */
internal fun refreshList(
    scope: CoroutineScope, isLoading: MutableState<Boolean>, errorMessage: MutableState<String?>,
    shareRepository: ShareRepository, shares: MutableState<List<ShareDto>>
) = refreshShares(scope, isLoading, errorMessage, shares) { shareRepository.listOutgoingShares() }

/** Reloads [shares] from [load]; a failure keeps the list and sets [errorMessage]. */
internal fun refreshShares(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    shares: MutableState<List<ShareDto>>,
    load: suspend () -> List<ShareDto>
) {
    // The load is launched, so the caller returns at once; in ShareListScreen this scope comes
    // from rememberCoroutineScope, which is cancelled when the screen leaves composition.
    scope.launch {
        isLoading.value = true
        // Cleared before loading so an error from an earlier attempt does not stay on screen after
        // a later success.
        errorMessage.value = null
        // Any exception thrown by load goes to onFailure, and shares keeps its previous list, so a
        // failed reload still shows the last good data under the error text.
        runCatching { load() }
            .onSuccess { shares.value = it }
            .onFailure { errorMessage.value = it.toDisplayMessage() }
        // This runs after either outcome, so the spinner condition in ShareListScreen can become
        // false again.
        isLoading.value = false
    }
}

/** The people the user's profile is shared with: pending invites (cancel) and accepted shares (revoke). */
@Composable
fun SharedWithScreen(navController: NavHostController) = ShareListScreen(
    navController, R.string.profile_menu_shared_with, stringResource(R.string.settings_shared_empty_body),
    refresh = { refreshList(scope, isLoading, errorMessage, shareRepository, shares) },
    pendingTitle = stringResource(R.string.settings_shared_pending_section),
    pendingRows = { column, pending -> SharedWithPendingRows(pending, actionInProgressShareId, pendingConfirm)(column) },
    acceptedTitle = stringResource(R.string.settings_shared_accepted_section),
    acceptedRows = { column, accepted -> SharedWithAcceptedRows(accepted, actionInProgressShareId, pendingConfirm)(column) },
    confirm = {
        confirmShareAction(
            it, actionInProgressShareId, bannerMessage, shareRepository, context,
            scope, isLoading, errorMessage, shares
        )
    }
) {
    // The footer button sits below both sections and opens the "ShareProfileFlow" route; its label
    // comes from shareMyProfileButtonLabel.
    Button(
        onClick = { navController.navigate("ShareProfileFlow") },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 24.dp),
        content = shareMyProfileButtonLabel
    )
}

/** What a share list screen keeps; its rows and confirm actions read and write these. */
internal class ShareListState(val context: Context, val shareRepository: ShareRepository, val scope: CoroutineScope) {
    /**
     * Holds every outgoing share in one list; ShareListScreen splits it into sections by isPending
     * and isAccepted on each recomposition.
     */
    val shares = mutableStateOf<List<ShareDto>>(emptyList())
    /**
     * Starts true so that the first frame, before the first load has begun, shows the spinner
     * rather than the empty text.
     */
    val isLoading = mutableStateOf(true)
    val errorMessage = mutableStateOf<String?>(null)
    val bannerMessage = mutableStateOf<String?>(null)
    val actionInProgressShareId = mutableStateOf<String?>(null)
    /**
     * While non-null, ShareListScreen shows the confirm dialog for this action.
     */
    val pendingConfirm = mutableStateOf<ShareConfirmAction?>(null)
}

/**
 * The scaffold of both share lists: the title bar, the banner and load error, a spinner or [emptyText]
 * while there are no shares, the pending and accepted sections, [footer], and the confirm dialog.
 */
@Composable
internal fun ShareListScreen(
    navController: NavHostController,
    @StringRes title: Int,
    emptyText: String,
    refresh: ShareListState.() -> Unit,
    pendingTitle: String,
    pendingRows: @Composable ShareListState.(ColumnScope, List<ShareDto>) -> Unit,
    acceptedTitle: String,
    acceptedRows: @Composable ShareListState.(ColumnScope, List<ShareDto>) -> Unit,
    confirm: suspend ShareListState.(ShareConfirmAction) -> Unit,
    footer: @Composable ColumnScope.() -> Unit = {}
) {
    val context = LocalContext.current
    // Keyed on context, so the repository is looked up again only when the context changes.
    val shareRepository = remember(context) { ShareRepository.get(context) }
    val scope = rememberCoroutineScope()
    // remember has no keys, so the state keeps the context, repository and scope from the first
    // composition for the whole life of the screen.
    val state = remember { ShareListState(context, shareRepository, scope) }
    val shares = state.shares

    // The key is Unit, so refresh runs once when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { state.refresh() }

    Scaffold(
        topBar = { DetailScreenTopAppBar(stringResource(title), onBack = { navController.popBackStack() }) },
        containerColor = Color(0xFFF2F5FA)
    ) { innerPadding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp)
        ) {
            // A share that is neither pending nor accepted appears in neither section.
            val pending = shares.value.filter { it.isPending }
            val accepted = shares.value.filter { it.isAccepted }
            ShareScreenMessages(state.bannerMessage.value, state.errorMessage.value)
            when {
                // The spinner appears only while nothing is loaded yet. A reload with 3 shares
                // already listed keeps the rows visible and shows no spinner.
                state.isLoading.value && shares.value.isEmpty() ->
                    CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(32.dp))
                // This also shows after a failed first load, with the error text above it.
                shares.value.isEmpty() ->
                    Text(emptyText, color = Color(0xFF737A8A), modifier = Modifier.fillMaxWidth().padding(24.dp))
            }
            // A section with no rows is left out entirely, title included.
            if (pending.isNotEmpty()) {
                ShareListSection(pendingTitle) { state.pendingRows(this, pending) }
            }
            if (accepted.isNotEmpty()) {
                ShareListSection(acceptedTitle) { state.acceptedRows(this, accepted) }
            }
            // The footer is drawn in every state, including while the first load is in progress.
            footer()
        }
    }

    // onConfirm clears pendingConfirm before launching the action, so the dialog closes right away
    // while the action runs in the background.
    state.pendingConfirm.value?.let { action ->
        ShareConfirmDialog(
            confirm = action,
            onConfirm = {
                state.pendingConfirm.value = null
                scope.launch { state.confirm(action) }
            },
            onDismiss = { state.pendingConfirm.value = null }
        )
    }
}

/** The screen's banner (the outcome of an action) and load error, each shown only when set. */
@Composable
internal fun ShareScreenMessages(banner: String?, error: String?) {
    // listOfNotNull drops whichever message is null. When both are set, the banner is shown above
    // the error.
    listOfNotNull(banner, error).forEach { message ->
        Text(message, color = SettingsRed, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
    }
}
