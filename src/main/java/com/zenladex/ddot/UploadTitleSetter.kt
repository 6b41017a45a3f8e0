/*
 * Callback that copies each new title string into the shared upload title state.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class UploadTitleSetter(
    private val uploadTitle: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        uploadTitle.value = it
    }
}
