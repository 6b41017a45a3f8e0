/*
 * Empty parameterless function object that just returns Unit when called.
 */
package com.zenladex.ddot

internal object HomePageContent21 : () -> Unit {
    override fun invoke() = Unit
}
