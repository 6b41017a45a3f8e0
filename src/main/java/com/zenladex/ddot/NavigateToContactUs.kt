/*
 * Clears the checkout package state and then navigates to the ContactUs route, as a no-argument
 * callback that works wherever a () -> Unit is expected.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.zenladex.ddot.api.models.CgmStorePackageCard

internal class NavigateToContactUs(
    private val navController: NavHostController,
    private val checkoutPackage: MutableState<CgmStorePackageCard?>
) : () -> Unit {
    override fun invoke() {
        // Close the checkout sheet before leaving the screen
        checkoutPackage.value = null
        // The route string must match a destination registered in the navigation graph, or
        // navigate throws.
        navController.navigate("ContactUs")
    }
}
