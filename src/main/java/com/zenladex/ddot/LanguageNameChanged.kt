/*
 * Maps a display name to the first LanguageOption whose displayName matches exactly, and stores it
 * as the selection.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

private class LanguageNameChanged(
    private val selectedLanguage: MutableState<LanguageOption>
) : (String) -> Unit {
    override fun invoke(name: String) {
        // Unknown display names fall back to English
        selectedLanguage.value = LanguageOption.values().find { it.displayName == name } ?: LanguageOption.English
    }
}
