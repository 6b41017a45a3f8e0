/*
 * Clears the location query by setting the shared state to an empty string.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class ClearLocationQueryHandler(
    val locationQuery: MutableState<String>) : () -> Unit {
    override fun invoke() {
    locationQuery.value = ""
    }
}
