/*
 * Supplies a composable back-arrow icon button that pops the given navigation controller's back
 * stack when tapped.
 */
package com.zenladex.ddot

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

private class ClassicHomePreviewNavIcon(
    private val navController: NavHostController,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = PopBackStackAction(navController), content = NewHomePageScreenSlots.backArrowIcon)
    }
}
