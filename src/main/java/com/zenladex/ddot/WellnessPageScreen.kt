package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController

private const val WellnessPageTag = "WellnessPage"
private val WellnessBackground = Color(0xFFF2F5FA)

// Lays out the wellness page as a column with the host content above the bottom navigation bar.
@Composable
fun WellnessPageScreen(
    navController: NavHostController,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(WellnessBackground)
    ) {
        // weight(1f) gives the host only the height left after the bar is measured, so the bar
        // stays at the bottom however tall the content is.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            WellnessPageHost(
                navController = navController,
                modifier = Modifier.fillMaxSize(),
            )
        }

        // launchSingleTop stops repeated taps from stacking another "Home" entry when one is
        // already on top.
        BottomNavigationBar(
            HomeTab.Home,
            { navController.navigate("Home") { launchSingleTop = true } },
        )
    }
}
