/*
 * A function object that does nothing, for use as an empty callback.
 */
package com.zenladex.ddot

private object SymptomsSheetNoOp : () -> Unit {
    override fun invoke() {}
}
