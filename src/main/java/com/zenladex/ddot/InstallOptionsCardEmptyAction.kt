/*
 * Provides a no-argument callback that does nothing when invoked.
 */
package com.zenladex.ddot

private object InstallOptionsCardEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
