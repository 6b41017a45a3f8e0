/*
 * Previous-day callback whose invocation does nothing and returns Unit.
 */
package com.zenladex.ddot

private object NotesPreviousDayNoOp : () -> Unit {
    override fun invoke() {
    }
}
