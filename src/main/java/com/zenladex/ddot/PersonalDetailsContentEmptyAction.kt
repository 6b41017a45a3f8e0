/*
 * Stateless no-op () -> Unit; invoking it does nothing at all.
 */
package com.zenladex.ddot

internal data object PersonalDetailsContentEmptyAction : () -> Unit {
    override fun invoke() {}
}
