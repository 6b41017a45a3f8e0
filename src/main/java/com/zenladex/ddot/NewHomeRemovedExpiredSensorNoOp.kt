/*
 * A no-argument callback that returns Unit without doing anything.
 */
package com.zenladex.ddot

private object NewHomeRemovedExpiredSensorNoOp : () -> Unit {
    override fun invoke() = Unit
}
