/*
 * A shared callback object that does nothing when invoked.
 */
package com.zenladex.ddot

// No-op callback.
private object EmptyUnitAction : () -> Unit {
    override fun invoke() = Unit
}
