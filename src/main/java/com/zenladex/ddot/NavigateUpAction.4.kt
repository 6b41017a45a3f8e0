package com.zenladex.ddot

import androidx.navigation.NavHostController

/**
 * No-argument callback for navigateUp; its Boolean result is discarded.
 */
private class NavigateUpAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigateUp()
    }
}
