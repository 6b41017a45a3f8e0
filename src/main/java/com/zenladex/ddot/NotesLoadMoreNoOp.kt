/*
 * Load-more callback whose invocation does nothing and returns Unit.
 */
package com.zenladex.ddot

private object NotesLoadMoreNoOp : () -> Unit {
    override fun invoke() {
    }
}
