/*
 * Navigation options block that pops the back stack up to the "ActivateSensor" route, keeping that
 * destination on the stack.
 */
package com.zenladex.ddot

import androidx.navigation.NavOptionsBuilder

private object ActivatePayloadNavigation : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        navigate.popUpTo("ActivateSensor", PopUpToNotInclusive)
    }
}
