/*
 * Callback that stores each chosen injection type string into the held state.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

private class InjectionTypeChangeAction(
    private val injectionType: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(type: String) {
        injectionType.value = type
    }
}
