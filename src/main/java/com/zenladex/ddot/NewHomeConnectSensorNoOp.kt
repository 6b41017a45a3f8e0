/*
 * A no-argument callback that does nothing and returns Unit.
 */
package com.zenladex.ddot

private object NewHomeConnectSensorNoOp : () -> Unit {
    override fun invoke() = Unit
}
