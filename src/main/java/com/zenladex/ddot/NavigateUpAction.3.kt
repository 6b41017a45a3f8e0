package com.zenladex.ddot

import androidx.navigation.NavHostController

private class NavigateUpAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        // The Boolean result of navigateUp is discarded so this fits a () -> Unit callback.
        navController.navigateUp()
    }
}
