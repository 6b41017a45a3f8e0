/*
 * Navigates to the Home route, popping back-stack entries first through popUpTo(0).
 */
package com.zenladex.ddot

import androidx.navigation.NavHostController

internal class NavigateHomeAction(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        navController.navigate("Home") { popUpTo(0) }
    }
}
