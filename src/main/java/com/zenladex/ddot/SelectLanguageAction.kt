/*
 * Sets the shared selected-language state to its fixed language option each time it is invoked.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

private class SelectLanguageAction(
    private val language: LanguageOption,
    private val selectedLanguage: MutableState<LanguageOption>,
) : () -> Unit {
    override operator fun invoke() {
        selectedLanguage.value = language
    }
}
