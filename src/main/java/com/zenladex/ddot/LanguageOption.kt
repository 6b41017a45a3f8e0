/*
 * Lists the supported languages, each with a language code, its name in native script, and an
 * English subtitle.
 */
package com.zenladex.ddot

enum class LanguageOption(
    val code: String,
    val displayName: String,
    val subtitle: String,
) {
    English("en", "English", "English"),
    Hindi("hi", "हिंदी", "Hindi"),
    Kannada("kn", "ಕನ್ನಡ", "Kannada"),
    Telugu("te", "తెలుగు", "Telugu"),
}
