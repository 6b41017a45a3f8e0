/*
 * Makes a pop-up-to navigation step also remove its target destination.
 */
package com.zenladex.ddot

import androidx.navigation.PopUpToBuilder

private object ConnectD3PopUpToInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(builder: PopUpToBuilder) {
        builder.inclusive = true
    }
}
