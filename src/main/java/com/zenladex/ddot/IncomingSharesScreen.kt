package com.zenladex.ddot

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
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

/** Reloads the profiles shared with the user into [shares]; a failure keeps the list and sets [errorMessage]. */
internal fun refreshIncomingShares(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    shareRepository: ShareRepository,
    shares: MutableState<List<ShareDto>>
) {
    scope.launch {
        isLoading.value = true
        errorMessage.value = null
        runCatching { shareRepository.listIncomingShares() }
            .onSuccess { shares.value = it }
            .onFailure { errorMessage.value = it.toDisplayMessage() }
        isLoading.value = false
    }
}

/** Profiles others share with the user: pending invites (accept, decline) and accepted ones (open, remove). */
@Composable
fun IncomingSharesScreen(navController: NavHostController) {
    val context = LocalContext.current
    val shareRepository = remember(context) { ShareRepository.get(context) }
    val scope = rememberCoroutineScope()
    val shares = remember { mutableStateOf<List<ShareDto>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val bannerMessage = remember { mutableStateOf<String?>(null) }
    val actionInProgressShareId = remember { mutableStateOf<String?>(null) }
    val pendingConfirm = remember { mutableStateOf<ShareConfirmAction?>(null) }

    LaunchedEffect(Unit) { refreshIncomingShares(scope, isLoading, errorMessage, shareRepository, shares) }

    Scaffold(
        topBar = { DetailScreenTopAppBar(stringResource(R.string.profile_menu_incoming_shares), onBack = { navController.popBackStack() }) },
        containerColor = Color(0xFFF2F5FA)
    ) { innerPadding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp)
        ) {
            val pending = shares.value.filter { it.isPending }
            val accepted = shares.value.filter { it.isAccepted }
            ShareScreenMessages(bannerMessage.value, errorMessage.value)
            when {
                isLoading.value && shares.value.isEmpty() ->
                    CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(32.dp))
                shares.value.isEmpty() -> ShareEmptyText("No one has shared a profile with you yet.")
            }
            if (pending.isNotEmpty()) {
                ShareListSection("Invites") {
                    PendingSharesColumn(
                        pending, actionInProgressShareId, scope, bannerMessage, shareRepository,
                        isLoading, errorMessage, shares, context, pendingConfirm
                    )(this)
                }
            }
            if (accepted.isNotEmpty()) {
                ShareListSection("Shared with you") {
                    AcceptedSharesColumn(accepted, actionInProgressShareId, pendingConfirm, navController)(this)
                }
            }
        }
    }

    pendingConfirm.value?.let { confirm ->
        ShareConfirmDialog(
            confirm = confirm,
            onConfirm = {
                pendingConfirm.value = null
                scope.launch {
                    ShareConfirmationRunner(
                        confirm, actionInProgressShareId, bannerMessage, shareRepository, context,
                        scope, isLoading, errorMessage, shares
                    ).run()
                }
            },
            onDismiss = { pendingConfirm.value = null }
        )
    }
}
