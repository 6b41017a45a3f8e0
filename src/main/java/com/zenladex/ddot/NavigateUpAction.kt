/*
 * Calls navigateUp on the captured NavHostController each time it is invoked and discards the
 * Boolean result.
 */
package com.zenladex.ddot

import androidx.navigation.NavHostController

private class NavigateUpAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigateUp()
    }
}
