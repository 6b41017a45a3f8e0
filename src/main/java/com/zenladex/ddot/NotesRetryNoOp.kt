/*
 * Retry callback whose invocation does nothing and returns Unit.
 */
package com.zenladex.ddot

private object NotesRetryNoOp : () -> Unit {
    override fun invoke() {
    }
}
