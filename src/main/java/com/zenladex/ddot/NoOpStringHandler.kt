/*
 * Single shared String callback that discards every value it receives.
 */
package com.zenladex.ddot

internal object NoOpStringHandler : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
