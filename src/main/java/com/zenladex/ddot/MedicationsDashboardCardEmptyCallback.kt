/*
 * A stateless no-op object for any parameter that expects a `() -> Unit` callback.
 */
package com.zenladex.ddot

internal object MedicationsDashboardCardEmptyCallback : () -> Unit {
    override fun invoke() {}
}
