/*
 * Provides a callback that does nothing when invoked.
 */
package com.zenladex.ddot

private object MenstrualWellnessNoOp : Function0<Unit> {
    override fun invoke() {
    }
}
