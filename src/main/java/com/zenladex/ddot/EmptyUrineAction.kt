/*
 * Provides a do-nothing callback where a no-argument action is required.
 */
package com.zenladex.ddot

internal object EmptyUrineAction : () -> Unit {
    override fun invoke() {
    }
}
