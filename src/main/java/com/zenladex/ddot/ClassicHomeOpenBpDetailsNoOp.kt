/*
 * Singleton no-argument callback that does nothing when it is called.
 */
package com.zenladex.ddot

internal object ClassicHomeOpenBpDetailsNoOp : () -> Unit {
    override fun invoke() = Unit
}
