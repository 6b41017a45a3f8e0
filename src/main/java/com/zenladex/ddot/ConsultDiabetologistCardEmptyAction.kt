/*
 * A private no-op callback object; invoking it has no effect.
 */
package com.zenladex.ddot

private object ConsultDiabetologistCardEmptyAction : () -> Unit {
    override fun invoke() {
    }
}
