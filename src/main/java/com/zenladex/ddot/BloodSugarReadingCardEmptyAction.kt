/*
 * A function object whose invoke does nothing, usable as a placeholder callback.
 */
package com.zenladex.ddot

internal object BloodSugarReadingCardEmptyAction : () -> Unit {
    override fun invoke() {
    }
}
