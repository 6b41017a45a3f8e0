/*
 * Invoking it passes the fixed apiValue to the selection callback.
 */
package com.zenladex.ddot

internal class InsulinTypeSelectAction(
    private val onSelected: (String) -> Unit,
    private val apiValue: String,
) : () -> Unit {
    override fun invoke() {
        onSelected(apiValue)
    }
}
