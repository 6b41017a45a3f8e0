/*
 * Wraps a navigation controller as a no-argument callback that pops its back stack.
 */
package com.zenladex.ddot

import androidx.navigation.NavHostController

internal class PopBackStackAction(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
