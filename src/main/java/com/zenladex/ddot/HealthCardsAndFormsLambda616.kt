/*
 * As an object, it is passed by reference without allocating a new lambda.
 */
package com.zenladex.ddot

/**
 * No-op callback.
 */
internal object HealthCardsAndFormsLambda616 : () -> Unit {
    override fun invoke() {
    }
}
