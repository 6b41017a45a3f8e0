/*
 * Persists acceptance of each legal document as a boolean flag in a private SharedPreferences
 * file, keyed by that document's acceptanceStorageKey. Every read defaults to false, so a fresh
 * install or a cleared file counts as not accepted.
 */
package com.zenladex.ddot

import android.content.Context
import android.content.SharedPreferences

class LegalAcceptanceStore(context: Context) {
    /**
     * Built from the application context, so the store holds no reference to the caller's context.
     */
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    val hasAcceptedUserAgreement: Boolean
        get() = preferences.getBoolean(LegalDocumentKind.UserAgreement.acceptanceStorageKey, false)

    val hasAcceptedPrivacyPolicy: Boolean
        get() = preferences.getBoolean(LegalDocumentKind.PrivacyPolicy.acceptanceStorageKey, false)

    val hasAcceptedAllRequired: Boolean
        get() = hasAcceptedUserAgreement && hasAcceptedPrivacyPolicy

    fun markAccepted(kind: LegalDocumentKind) {
        preferences.edit().putBoolean(kind.acceptanceStorageKey, true).apply()
    }

    fun markAllAccepted() {
        // Both flags are put in one edit, so they are saved together.
        preferences.edit()
            .putBoolean(LegalDocumentKind.UserAgreement.acceptanceStorageKey, true)
            .putBoolean(LegalDocumentKind.PrivacyPolicy.acceptanceStorageKey, true)
            .apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "legal_acceptance"
    }
}
