/*
 * One shared singleton instance can be handed to any () -> Unit slot.
 */
package com.zenladex.ddot

/**
 * No-op callback.
 */
internal object HealthCardsAndFormsLambda617 : () -> Unit {
    override fun invoke() {
    }
}
