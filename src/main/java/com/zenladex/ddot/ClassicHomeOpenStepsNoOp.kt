/*
 * Empty no-argument callback object; each invoke simply returns Unit immediately.
 */
package com.zenladex.ddot

internal object ClassicHomeOpenStepsNoOp : () -> Unit {
    override fun invoke() = Unit
}
