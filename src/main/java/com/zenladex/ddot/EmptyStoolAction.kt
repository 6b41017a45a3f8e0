/*
 * A shared no-argument callback that does nothing when it is invoked.
 */
package com.zenladex.ddot

private object EmptyStoolAction : () -> Unit {
    override fun invoke() {
    }
}
