package com.zenladex.ddot

import androidx.navigation.NavHostController

internal class PopBackStackAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        // Pops one entry; popBackStack's Boolean result is ignored, so an empty back stack does
        // nothing visible.
        navController.popBackStack()
    }
}
