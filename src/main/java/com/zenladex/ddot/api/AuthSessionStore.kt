/*
 * Keeps the signed-in session in a private SharedPreferences file, reached through one
 * process-wide instance from get. saveAuthSession stores the tokens, an absolute expiry time and
 * the user profile after OTP verification. updateTokens replaces only the tokens and expiry after
 * a refresh. isAccessTokenValid accepts a token only when it is non-blank and expires more than a
 * minute from now. isAuthenticated also accepts a stored refresh token, and clearSession wipes
 * every key.
 */
package com.zenladex.ddot.api

import android.content.Context
import android.content.SharedPreferences

import com.zenladex.ddot.api.models.RefreshTokenResponse
import com.zenladex.ddot.api.models.VerifyOtpResponse

/**
 * Persists the logged-in user session (access token, refresh token, profile snapshot).
 */
class AuthSessionStore private constructor(context: Context) {

    companion object {
        private const val PREFS_NAME = "auth_session"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_ACCESS_TOKEN_EXPIRY_MS = "access_token_expiry_ms"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_PHONE_COUNTRY_CODE = "phone_country_code"
        private const val KEY_PHONE_NUMBER = "phone_number"

        /**
         * 360 hours, which is 1,296,000 seconds.
         */
        const val FALLBACK_ACCESS_EXPIRY_SECONDS = 360L*3600L

        /** Default access token lifetime (1 hour). */
        private const val DEFAULT_ACCESS_EXPIRY_SECONDS = 3600L

        // Redeem a bit early so we never send an expired Bearer (clock skew / slow networks).
        private const val ACCESS_TOKEN_SKEW_MS = 60_000L

        @Volatile
        private var instance: AuthSessionStore? = null

        fun get(context: Context): AuthSessionStore {
            // The @Volatile field lets callers skip the lock once it is set, and the second check
            // inside synchronized stops two threads from each building an instance.
            return instance ?: synchronized(this) {
                instance ?: AuthSessionStore(context).also { instance = it }
            }
        }
    }

    /**
     * Using applicationContext keeps the singleton from holding on to whatever Activity was passed
     * to get.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun saveAuthSession(response: VerifyOtpResponse, expiresInSeconds: Long = DEFAULT_ACCESS_EXPIRY_SECONDS) {
        // Stored as absolute wall-clock milliseconds; for example, the default 3600 s at now =
        // 1,000,000 ms gives 4,600,000.
        val expiryMs = System.currentTimeMillis() + expiresInSeconds * 1000L
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, response.accessToken)
            .putString(KEY_REFRESH_TOKEN, response.refreshToken)
            .putLong(KEY_ACCESS_TOKEN_EXPIRY_MS, expiryMs)
            .putString(KEY_USER_ID, response.user.id)
            .putString(KEY_PHONE_COUNTRY_CODE, response.user.phoneCountryCode)
            .putString(KEY_PHONE_NUMBER, response.user.phoneNumber)
            .apply()
    }

    /**
     * The user id and phone fields are left as saved by saveAuthSession.
     */
    fun updateTokens(response: RefreshTokenResponse) {
        val expiryMs = System.currentTimeMillis() + response.expiresIn * 1000L
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, response.accessToken)
            .putString(KEY_REFRESH_TOKEN, response.refreshToken)
            .putLong(KEY_ACCESS_TOKEN_EXPIRY_MS, expiryMs)
            .apply()
    }

    val accessToken: String?
        get() = prefs.getString(KEY_ACCESS_TOKEN, null)

    val refreshToken: String?
        get() = prefs.getString(KEY_REFRESH_TOKEN, null)

    /** True while the cached access token can still authorize API calls. */
    fun isAccessTokenValid(): Boolean {
        val token = accessToken
        val expiryMs = prefs.getLong(KEY_ACCESS_TOKEN_EXPIRY_MS, 0L)
        // With the 60,000 ms skew, an expiry 100,000 ms ahead passes and one 50,000 ms ahead
        // fails; a missing expiry reads as 0 and always fails.
        return !token.isNullOrBlank() && expiryMs > System.currentTimeMillis() + ACCESS_TOKEN_SKEW_MS
    }

    /**
     * A refresh token alone counts as signed in even when the access token has expired.
     */
    fun isAuthenticated(): Boolean = isAccessTokenValid() || !refreshToken.isNullOrBlank()

    fun clearSession() {
        prefs.edit().clear().apply()
    }
}
