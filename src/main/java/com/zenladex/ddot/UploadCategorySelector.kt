/*
 * Callback that sets the shared upload category to the fixed API value it was built with.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class UploadCategorySelector(
    private val apiValue: String,
    private val uploadCategory: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        uploadCategory.value = apiValue
    }
}
