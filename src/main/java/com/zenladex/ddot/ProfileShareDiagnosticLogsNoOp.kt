/*
 * A callback, visible only in this file, that does nothing when invoked.
 */
package com.zenladex.ddot

private object ProfileShareDiagnosticLogsNoOp : () -> Unit {
    override fun invoke() = Unit
}
