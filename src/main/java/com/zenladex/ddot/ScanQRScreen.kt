/*
 * Lays out a Compose screen that offers QR code scanning: a user header and a scan card scroll
 * above a fixed bottom navigation bar. ScanQRScreen turns a NavHostController into plain
 * callbacks: the scan card opens the "QRScanner" route and any footer tab goes to "Home".
 * ScanQRContent renders the screen from those callbacks only, so the preview can drive it with
 * no-op lambdas.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

/**
 * Background colour for the whole screen, painted on the outer Box behind both the scrolling area
 * and the bottom bar.
 */
private val ScanBg = Color(0xFFF2F5FA)

/**
 * Keeps all navigation here, so the content composable never touches the controller.
 */
@Composable
fun ScanQRScreen(
    navController: NavHostController,
    modifier: Modifier = Modifier
) {
    ScanQRContent(
        onBack = { navController.popBackStack() },
        onOpenScanner = { navController.navigate("QRScanner") },
        onFooterTabSelected = { tab ->
            // Any footer tab goes back to Home with the whole back stack cleared
            navController.navigate("Home") { popUpTo(0) }
        },
        modifier = modifier
    )
}

@Composable
fun ScanQRContent(
    onBack: () -> Unit,
    onOpenScanner: () -> Unit,
    onFooterTabSelected: (HomeTab) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The header's name and photo come from these helpers rather than from parameters, so callers
    // supply only callbacks.
    val userName = rememberCurrentUserName()
    val userPhotoUrl = rememberCurrentUserPhotoUrl()
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(ScanBg)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // weight(1f) gives this column the height left over after the bottom bar is measured,
            // so the bar stays pinned and only the header and card scroll.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                PageHeader(
                    userName = userName,
                    subtitle = "Scan QR Code",
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 20.dp),
                    profilePhotoUrl = userPhotoUrl
                )
                ScanUdiCardUi(onScan = onOpenScanner, modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp))
            }
            // The Add tab is always shown as selected here.
            BottomNavigationBar(
                selectedTab = HomeTab.Add,
                onTabSelected = onFooterTabSelected
            )
        }
    }
}

/**
 * The 600dp height shows how the content scrolls above the pinned bar on a short screen, and the
 * footer callback falls back to its no-op default.
 */
@Preview(showBackground = true, showSystemUi = true, heightDp = 600)
@Composable
fun ScanQRContentPreview() {
    MaterialTheme {
        ScanQRContent(
            onBack = {},
            onOpenScanner = {},
            modifier = Modifier.fillMaxSize()
        )
    }
}
