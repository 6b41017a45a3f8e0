/*
 * Wraps back navigation as a no-argument click handler that pops the controller's back stack.
 */
package com.zenladex.ddot

import androidx.navigation.NavHostController

internal class NavigateBackAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
