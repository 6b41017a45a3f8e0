package com.zenladex.ddot

import androidx.navigation.NavOptionsBuilder

// Pops the back stack up to destination id 0 while navigating.
internal object PopUpToStart : (NavOptionsBuilder) -> Unit {
    /**
     * inclusive defaults to false, so only entries above id 0 are popped.
     */
    override fun invoke(nav: NavOptionsBuilder) { nav.popUpTo(0) }
}
