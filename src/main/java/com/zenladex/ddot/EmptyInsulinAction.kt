/*
 * A do-nothing zero-argument callback; invoking it returns Unit with no effect.
 */
package com.zenladex.ddot

internal data object EmptyInsulinAction : () -> Unit {
    override fun invoke() = Unit
}
