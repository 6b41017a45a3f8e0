/*
 * Accepts a token only when, after trimming, it has at least 100 characters, each a letter, digit,
 * '-', '_' or ':'.
 */
package com.zenladex.ddot

/** Validates FCM registration tokens. */
object FcmTokenValidation {

    const val MINIMUM_LENGTH = 100

    fun isValidRegistrationToken(token: String?): Boolean {
        // A null token becomes empty and fails the length check.
        val trimmed = token?.trim().orEmpty()
        if (trimmed.length < MINIMUM_LENGTH) return false
        return trimmed.all { ch ->
            ch.isLetterOrDigit() || ch == '-' || ch == '_' || ch == ':'
        }
    }
}
