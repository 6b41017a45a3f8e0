/*
 * Each call sets the shared showCreateSheet flag to true; nothing here sets it back to false.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class SetShowCreateSheetAction(
    private val showCreateSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCreateSheet.value = true
    }
}
