/*
 * Wraps a NavHostController so navigateUp can be passed as a no-argument callback.
 */
package com.zenladex.ddot

import androidx.navigation.NavHostController

private class NavigateUpFunction(val receiver: NavHostController) : Function0<Unit> {
    override operator fun invoke() {
        receiver.navigateUp()
    }
}
