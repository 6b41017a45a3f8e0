/*
 * A zero-argument callback that does nothing, for places that need a mood action.
 */
package com.zenladex.ddot

private object NoOpMoodAction : () -> Unit {
    override fun invoke() = Unit
}
