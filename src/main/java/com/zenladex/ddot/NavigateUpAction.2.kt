package com.zenladex.ddot

import androidx.navigation.NavHostController

/**
 * Adapts navigateUp to a () -> Unit; its Boolean result is dropped.
 */
private class NavigateUpAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigateUp()
    }
}
