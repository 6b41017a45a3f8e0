/*
 * Being an object, a single instance serves every caller needing () -> Unit.
 */
package com.zenladex.ddot

/**
 * No-op callback.
 */
internal object HealthCardsAndFormsLambda613 : () -> Unit {
    override fun invoke() {
    }
}
