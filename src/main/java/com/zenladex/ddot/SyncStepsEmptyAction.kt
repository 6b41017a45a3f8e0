/*
 * A shared no-argument callback whose invocation does nothing at all.
 */
package com.zenladex.ddot

private object SyncStepsEmptyAction : () -> Unit {
    override fun invoke() {}
}
