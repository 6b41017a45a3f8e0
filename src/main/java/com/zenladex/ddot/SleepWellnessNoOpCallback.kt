/*
 * Provides one shared callback that does nothing when invoked.
 */
package com.zenladex.ddot

internal object SleepWellnessNoOpCallback : () -> Unit {
    override fun invoke() {
    }
}
