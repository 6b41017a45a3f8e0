/*
 * popUpTo settings that leave the target destination on the back stack instead of popping it as
 * well.
 */
package com.zenladex.ddot

import androidx.navigation.PopUpToBuilder

internal object PopUpToNotInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(builder: PopUpToBuilder) {
        builder.inclusive = false
    }
}
