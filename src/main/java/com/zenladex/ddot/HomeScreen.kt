/*
 * HomeScreen draws the app's root tab layout: a full-screen gray box holding a permission
 * bootstrapper, a weighted content area and a bottom navigation bar. The selected tab is kept in
 * saveable state, so it survives configuration changes. The bar's callback writes that state back,
 * and the content area then recomposes to the chosen tab's host. The Home tab is drawn edge to
 * edge, while every other tab is wrapped in a top-only safe area.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.navigation.NavHostController

private val BackgroundGray = Color(0xFFF2F5FA)   // Màu nền xám nhạt tổng thể của app

@Composable
fun HomeScreen(
    navController: NavHostController,
    modifier: Modifier = Modifier
) {
    // Tab mặc định khi mở app: Home.
    var selectedTab by rememberSaveable { mutableStateOf(HomeTab.Home) }
    val context = LocalContext.current
    // Keyed on the context, so the store is fetched once per context instead of on every
    // recomposition.
    val sensorStatusStore = remember(context) { SensorStatusStore.get(context) }
    // Đã có cảm biến được ghép nối khi có deviceId hoặc serialNumber.
    val hasPairedSensor =
        !sensorStatusStore.deviceId.isNullOrBlank() || !sensorStatusStore.serialNumber.isNullOrBlank()

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(BackgroundGray)
    ) {
        // BLE permissions are requested only once a sensor has been paired; with neither a device
        // id nor a serial number stored, nothing is requested.
        AppPermissionBootstrapper(requestBlePermissions = hasPairedSensor)
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // weight(1f) gives the content all the height the bottom bar leaves over, which keeps
            // the bar pinned to the bottom edge.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                when (selectedTab) {
                    HomeTab.Home -> {
                        HomePageScreenHost(
                            navController = navController,
                            homePageLayout = HomePageLayout.IosNutrition
                        )
                    }
                    else -> AppSafeArea(SafeAreaMode.TopOnly) {
                        when (selectedTab) {
                            HomeTab.Search -> UploadMedicalRecordsScreen(navController)
                            HomeTab.Add -> AddScreenHost(navController = navController)
                            HomeTab.Notes -> NotesScreenHost(navController)
                            HomeTab.Profile -> ProfileScreenHost(navController)
                            // This branch never runs, because the outer when already handles Home,
                            // but it keeps the inner when covering every tab.
                            HomeTab.Home -> Unit
                        }
                    }
                }
            }
            BottomNavigationBar(
                selectedTab = selectedTab,
                onTabSelected = { tab -> selectedTab = tab }
            )
        }
    }
}
/** Preview expects a non-null NavController; pass one from a test NavHost or real NavHost. */
@Preview(showBackground = true)
@Composable
fun HomeScreenPreview() {
    MaterialTheme {
        HomeScreen(navController = androidx.navigation.compose.rememberNavController())
    }
}
