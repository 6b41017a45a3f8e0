/*
 * A callback, visible only in this file, that does nothing when invoked.
 */
package com.zenladex.ddot

private object ProfileClassicHomeNoOp : () -> Unit {
    override fun invoke() = Unit
}
