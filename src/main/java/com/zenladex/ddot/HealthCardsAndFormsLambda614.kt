/*
 * A singleton function object that satisfies any parameterless callback parameter.
 */
package com.zenladex.ddot

/**
 * No-op callback.
 */
internal object HealthCardsAndFormsLambda614 : () -> Unit {
    override fun invoke() {
    }
}
