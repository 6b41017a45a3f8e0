/*
 * Stateless object callable as () -> Unit that performs no action.
 */
package com.zenladex.ddot

internal object ClassicHomeOpenDietDetailsNoOp : () -> Unit {
    override fun invoke() = Unit
}
