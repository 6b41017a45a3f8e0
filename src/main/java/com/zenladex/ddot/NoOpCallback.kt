/*
 * A shared zero-argument callback that does nothing when invoked.
 */
package com.zenladex.ddot

internal object NoOpCallback : () -> Unit {
    override fun invoke() = Unit
}
