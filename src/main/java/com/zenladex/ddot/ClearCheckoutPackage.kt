/*
 * Clears the shared checkout package state by setting it to null, as a no-argument callback.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

import com.zenladex.ddot.api.models.CgmStorePackageCard

internal class ClearCheckoutPackage(
    private val checkoutPackage: MutableState<CgmStorePackageCard?>
) : () -> Unit {
    override fun invoke() {
        checkoutPackage.value = null
    }
}
