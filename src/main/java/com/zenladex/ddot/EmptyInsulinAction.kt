package com.zenladex.ddot

/**
 * Callback that does nothing when invoked.
 */
private data object EmptyInsulinAction : () -> Unit {
    override fun invoke() = Unit
}
