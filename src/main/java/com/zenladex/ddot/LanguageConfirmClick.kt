/*
 * Confirms a language choice: on click it launches a coroutine that stores the selected option,
 * applies it as the locale, then navigates back.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LanguageConfirmClick(
    private val scope: CoroutineScope,
    private val prefs: DdotPrefs,
    private val navController: NavHostController,
    private val selectedLanguage: MutableState<LanguageOption>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            prefs.saveLanguage(selectedLanguage.value)
            AppLocale.apply(selectedLanguage.value)
            // Popped last, so the screen closes only after the choice is stored and applied.
            navController.popBackStack()
        }
    }
}
