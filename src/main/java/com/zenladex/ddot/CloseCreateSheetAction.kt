/*
 * Hides the create sheet and clears the prefilled record, so the next time the sheet opens it
 * starts empty.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class CloseCreateSheetAction<T>(
    private val showCreateSheetDelegate: MutableState<Boolean>,
    private val prefillRecordDelegate: MutableState<T?>,
) : () -> Unit {
    override fun invoke() {
        showCreateSheetDelegate.value = false
        prefillRecordDelegate.value = null
    }
}
