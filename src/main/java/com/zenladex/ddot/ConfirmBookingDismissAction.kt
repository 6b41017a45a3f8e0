/*
 * No-op dismiss callback; invoking it changes nothing and returns immediately.
 */
package com.zenladex.ddot

internal object ConfirmBookingDismissAction : () -> Unit {
    override fun invoke() {
        return
    }
}
