/*
 * Turns a stored language code into an app-wide locale through AppCompat, reading the saved choice
 * synchronously from DdotPrefs so it can be applied before any UI shows.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Applies the user-selected UI language as the application locale.
 */
object AppLocale {
    /**
     * Input is lowercased before matching, and any code other than the Hindi, Kannada or Telugu
     * option maps to "en".
     */
    fun languageTag(code: String): String =
        when (code.lowercase()) {
            LanguageOption.Hindi.code -> "hi"
            LanguageOption.Kannada.code -> "kn"
            LanguageOption.Telugu.code -> "te"
            else -> "en"
        }

    fun apply(languageCode: String) {
        val locales = LocaleListCompat.forLanguageTags(languageTag(languageCode))
        // Skipping an unchanged locale avoids setApplicationLocales, which can recreate running
        // activities.
        if (AppCompatDelegate.getApplicationLocales().toLanguageTags() == locales.toLanguageTags()) {
            return
        }
        AppCompatDelegate.setApplicationLocales(locales)
    }

    fun apply(option: LanguageOption) {
        apply(option.code)
    }

    /** Reads the persisted selection, if one was made, and syncs the app locale. */
    fun syncFromPrefsBlocking(context: Context) {
        // Blocks the calling thread until the preference reads finish.
        runBlocking {
            val prefs = DdotPrefs(context.applicationContext)
            // With no saved choice, the locale is left as it is.
            if (!prefs.hasSelectedLanguage.first()) return@runBlocking
            prefs.getSelectedLanguageSync()?.let { apply(it) }
        }
    }
}
