/*
 * Shows the sensor activation screen: a scrolling header, product card and install-options card
 * above a fixed bottom navigation bar. ActivateSensorScreen turns the navigation controller into
 * plain callbacks, and ActivateSensorContent only draws the layout and calls those callbacks.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

private val ActivateBg = Color(0xFFF2F5FA)

@Composable
fun ActivateSensorScreen(
    navController: NavHostController,
    modifier: Modifier = Modifier
) {
    // Each install option opens its own route. The Bluetooth route is built by
    // ConnectD3Routes.route(true) instead of a fixed string.
    ActivateSensorContent(
        onBack = { navController.popBackStack() },
        onScanQr = { navController.navigate("ScanQR") },
        onEnterSerial = { navController.navigate("EnterSN") },
        onConnectBluetooth = { navController.navigate(ConnectD3Routes.route(true)) },
        onFooterTabSelected = {
            navController.navigate("Home") { popUpTo(0) }
        },
        modifier = modifier
    )
}

@Composable
fun ActivateSensorContent(
    onBack: () -> Unit,
    onScanQr: () -> Unit,
    onEnterSerial: () -> Unit,
    onConnectBluetooth: () -> Unit,
    onFooterTabSelected: (HomeTab) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The current user's name and photo URL are read while composing and passed to PageHeader.
    val userName = rememberCurrentUserName()
    val photoUrl = rememberCurrentUserPhotoUrl()
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(ActivateBg)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // weight(1f) gives this scrolling column only the height left over after the bottom
            // bar. The bar stays pinned and visible however long the content grows.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                PageHeader(
                    userName,
                    "Activate Sensor",
                    Modifier.padding(horizontal = 20.dp, vertical = 20.dp),
                    photoUrl
                )
                ProductBoxCardUi(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                )
                Spacer(modifier = Modifier.height(20.dp))
                InstallOptionsCardUi(
                    onScanQr,
                    onEnterSerial,
                    onConnectBluetooth,
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                )
            }
            // HomeTab.Add is shown as the selected tab on this screen.
            BottomNavigationBar(HomeTab.Add, onFooterTabSelected)
        }
    }
}

@Preview
@Composable
fun ActivateSensorContentPreview() {
    MaterialTheme {
        // The preview passes no-op callbacks and relies on the empty default footer handler.
        ActivateSensorContent(
            onBack = {},
            onScanQr = {},
            onEnterSerial = {},
            onConnectBluetooth = {}
        )
    }
}
