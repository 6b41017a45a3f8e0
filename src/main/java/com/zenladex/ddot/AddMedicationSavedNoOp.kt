/*
 * Zero-argument callback that does nothing when invoked, usable wherever a () -> Unit is required.
 */
package com.zenladex.ddot

internal class AddMedicationSavedNoOp : () -> Unit {
    // No-op callback.
    override fun invoke() {
    }
}
