/*
 * An action that does nothing, for places that need a () -> Unit callback.
 */
package com.zenladex.ddot

private object NoOpMedicationsSheetAction : () -> Unit {
    override fun invoke() {}
}
