/*
 * Invoking it sets the shared showAddForm flag to true; this class never sets it back to false.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

private class ShowAddFormAction(
    private val showAddForm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAddForm.value = true
    }
}
