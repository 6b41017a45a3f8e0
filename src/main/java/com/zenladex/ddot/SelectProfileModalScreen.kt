/*
 * Shows a picker with the user's own profile and the profiles that others have shared with them.
 * On first composition it loads the incoming shares and keeps only the accepted ones. A failed
 * load leaves the list empty and shows the error instead. Tapping the own-profile row goes back.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.ShareRepository
import com.zenladex.ddot.api.models.ShareDto
import com.zenladex.ddot.api.toDisplayMessage

/** Switches between the user's own profile and the profiles shared with them (accepted shares). */
@Composable
fun SelectProfileModalScreen(navController: NavHostController) {
    val context = LocalContext.current
    val shares = remember { mutableStateOf<List<ShareDto>>(emptyList()) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Unit as the key means this runs once for as long as the screen stays composed.
    LaunchedEffect(Unit) {
        // Only accepted shares are kept, so pending ones never appear in the list.
        runCatching { ShareRepository.get(context).listIncomingShares().filter { it.isAccepted } }
            .onSuccess { shares.value = it }
            .onFailure { errorMessage.value = it.toDisplayMessage() }
    }

    Scaffold(
        topBar = { DetailScreenTopAppBar(stringResource(R.string.monitor_title), onBack = { navController.popBackStack() }) },
        containerColor = Color(0xFFF2F5FA)
    ) { innerPadding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp)
        ) {
            // Only the error slot is used here, so no success message is ever shown.
            ShareScreenMessages(null, errorMessage.value)
            ShareListSection(stringResource(R.string.monitor_your_profile)) {
                ShareRow(
                    title = stringResource(R.string.monitor_my_profile),
                    subtitle = stringResource(R.string.monitor_my_profile_sub),
                    onClick = { navController.popBackStack() },
                )
            }
            // The shared-profiles section is left out entirely when there are no accepted shares,
            // including after a failed load.
            if (shares.value.isNotEmpty()) {
                // IncomingSharesCardContent returns the section's content, which is invoked at
                // once with this section's scope.
                ShareListSection(stringResource(R.string.monitor_section)) { IncomingSharesCardContent(shares, navController)(this) }
            }
        }
    }
}
