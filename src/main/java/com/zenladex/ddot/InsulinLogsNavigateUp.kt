/*
 * Callback that calls navigateUp on the held NavHostController when invoked.
 */
package com.zenladex.ddot

import androidx.navigation.NavHostController

private class InsulinLogsNavigateUp(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigateUp()
    }
}
