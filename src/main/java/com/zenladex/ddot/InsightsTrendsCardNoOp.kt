/*
 * Stateless singleton action that does nothing when invoked.
 */
package com.zenladex.ddot

internal object InsightsTrendsCardNoOp : () -> Unit {
    override fun invoke() = Unit
}
