/*
 * As an object, one shared instance fills any parameterless Unit callback.
 */
package com.zenladex.ddot

/**
 * No-op callback.
 */
internal object HealthCardsAndFormsLambda611 : () -> Unit {
    override fun invoke() {
    }
}
