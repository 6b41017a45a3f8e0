/*
 * A shared no-op callback for sheet actions that need no behaviour.
 */
package com.zenladex.ddot

internal object EmptyDietSheetAction : () -> Unit {
    override fun invoke() {
        // No-op.
    }
}
