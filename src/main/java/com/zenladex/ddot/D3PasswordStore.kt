/*
 * Process-wide singleton that keeps one four-digit password per device key in private
 * SharedPreferences, encrypted to Base64 by D3SecretCrypto. Keys are lowercased with a fixed
 * prefix, so lookups ignore case. Legacy plaintext values still load and are re-saved encrypted on
 * first read. Debuggable builds generate a fixed password instead of a random one.
 */
package com.zenladex.ddot

import android.content.Context
import java.security.SecureRandom

class D3PasswordStore private constructor(context: Context) {

    /**
     * Keeps the application context so the singleton does not hold on to the caller's context.
     */
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val secretCrypto = D3SecretCrypto.get(appContext)

    fun savePassword(deviceKey: String, password: String) {
        val encrypted = secretCrypto.encryptToBase64(password)
        // apply() writes in the background, so the result of a failed write is not reported.
        prefs.edit().putString(passwordKey(deviceKey), encrypted).apply()
    }

    fun loadPassword(deviceKey: String): String? {
        val stored = prefs.getString(passwordKey(deviceKey), null) ?: return null
        val plaintext = decodeStoredPassword(stored) ?: return null
        // A legacy plaintext value is re-saved encrypted, so this branch runs at most once per
        // key.
        if (stored.length == 4 && stored.all { it.isDigit() }) {
            savePassword(deviceKey, plaintext)
        }
        return plaintext
    }

    /**
     * Uses the same lowercased key, so any casing of the device key clears the entry.
     */
    fun clearPassword(deviceKey: String) {
        prefs.edit().remove(passwordKey(deviceKey)).apply()
    }

    fun generatePassword(): String {
        if (isDebuggableBuild()) {
            return DEBUG_FIXED_PASSWORD
        }
        val random = SecureRandom()
        return buildString {
            // Four independent digits 0–9 cover "0000" to "9999"; leading zeros survive because
            // the result is a string.
            repeat(4) { append(random.nextInt(10)) }
        }
    }

    fun debugFixedPasswordOrNull(): String? {
        return if (isDebuggableBuild()) DEBUG_FIXED_PASSWORD else null
    }

    /** Decodes every stored password, without duplicates. */
    fun loadAllPasswords(): List<String> =
        prefs.all.values.mapNotNull { value ->
            (value as? String)?.let { decodeStoredPassword(it) }
        }.distinct()

    private fun decodeStoredPassword(stored: String): String? {
        // Legacy migration: plaintext 4-digit still loadable once, then re-saved encrypted.
        if (stored.length == 4 && stored.all { it.isDigit() }) {
            return stored
        }
        // Decryption output that is null or not four digits is treated as absent.
        return secretCrypto.decryptFromBase64(stored)?.takeIf { it.length == 4 && it.all(Char::isDigit) }
    }

    private fun isDebuggableBuild(): Boolean =
        (appContext.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * For example, "AA:BB" becomes "d3_password_aa:bb".
     */
    private fun passwordKey(deviceKey: String) = "$KEY_PASSWORD_PREFIX${deviceKey.lowercase()}"

    companion object {
        private const val PREFS_NAME = "d3_password_store"
        private const val KEY_PASSWORD_PREFIX = "d3_password_"
        /** Fixed password returned on debuggable builds. */
        const val DEBUG_FIXED_PASSWORD = "2582"

        @Volatile private var instance: D3PasswordStore? = null

        /**
         * Double-checked locking: the context from the first call builds the instance, and later
         * contexts are ignored.
         */
        fun get(context: Context): D3PasswordStore =
            instance ?: synchronized(this) {
                instance ?: D3PasswordStore(context).also { instance = it }
            }
    }
}
