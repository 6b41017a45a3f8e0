/*
 * Wraps NoPackageRibbonBanner as a parameterless composable lambda, forwarding only the callback
 * that opens packages.
 */
package com.zenladex.ddot

import androidx.compose.runtime.Composable

private class NewHomePackageRibbonContent(
    private val onOpenPackages: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        NoPackageRibbonBanner(
            onOpenPackages = onOpenPackages,
        )
    }
}
