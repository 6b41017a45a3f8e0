/*
 * One shared singleton instance can be passed wherever a () -> Unit is expected.
 */
package com.zenladex.ddot

/**
 * No-op callback.
 */
internal object HealthCardsAndFormsLambda612 : () -> Unit {
    override fun invoke() {
    }
}
