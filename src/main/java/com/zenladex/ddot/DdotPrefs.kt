/*
 * Persists the user's chosen language and two onboarding flags in a Preferences DataStore, and
 * exposes each as a Flow that re-emits whenever the stored data changes. The language is stored as
 * its code string and mapped back to a LanguageOption by matching code, so an absent or unknown
 * code yields null. saveLanguage writes the code and the selected flag in one edit, while
 * setSelectedLanguage leaves the flag untouched.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The property delegate keeps a single DataStore instance for this file name across all uses of
 * the extension.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "ddot_prefs")

private val SELECTED_LANGUAGE_KEY = stringPreferencesKey("selected_language")
private val HAS_SELECTED_LANGUAGE_KEY = booleanPreferencesKey("has_selected_language")
private val HAS_COMPLETED_WELCOME_KEY = booleanPreferencesKey("has_completed_welcome")

class DdotPrefs(private val context: Context) {

    // Flows for reactive UI updates
    val selectedLanguage: Flow<LanguageOption?> = context.dataStore.data.map { preferences ->
        preferences[SELECTED_LANGUAGE_KEY]?.let { code ->
            LanguageOption.values().find { it.code == code }
        }
    }

    // A missing key reads as false, so a fresh install reports neither onboarding step as done.
    val hasSelectedLanguage: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[HAS_SELECTED_LANGUAGE_KEY] ?: false
    }

    val hasCompletedWelcome: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[HAS_COMPLETED_WELCOME_KEY] ?: false
    }

    // Suspend functions for data persistence
    suspend fun setSelectedLanguage(code: String) {
        context.dataStore.edit { preferences ->
            preferences[SELECTED_LANGUAGE_KEY] = code
        }
    }

    suspend fun setHasSelectedLanguage(value: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[HAS_SELECTED_LANGUAGE_KEY] = value
        }
    }

    suspend fun setHasCompletedWelcome(value: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[HAS_COMPLETED_WELCOME_KEY] = value
        }
    }

    // Convenience functions
    suspend fun saveLanguage(language: LanguageOption) {
        context.dataStore.edit { preferences ->
            preferences[SELECTED_LANGUAGE_KEY] = language.code
            // Written in the same transaction as the code, so observers never see the code without
            // the flag.
            preferences[HAS_SELECTED_LANGUAGE_KEY] = true
        }
    }

    // Reads only the current snapshot via first(), yet still suspends until the DataStore has
    // loaded.
    suspend fun getSelectedLanguageSync(): LanguageOption? {
        val preferences = context.dataStore.data.first()
        return preferences[SELECTED_LANGUAGE_KEY]?.let { code ->
            LanguageOption.values().find { it.code == code }
        }
    }
}
