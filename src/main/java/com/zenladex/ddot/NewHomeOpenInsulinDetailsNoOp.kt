/*
 * A no-argument callback that performs no work when it is invoked.
 */
package com.zenladex.ddot

private object NewHomeOpenInsulinDetailsNoOp : () -> Unit {
    override fun invoke() = Unit
}
