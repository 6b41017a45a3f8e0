/*
 * Performs regex redaction on free text and on meta maps. sanitizeMessage applies its rewrites in
 * a fixed order, each working on the output of the one before. The meta helpers replace a whole
 * value with "****" when its key looks sensitive, and otherwise run the value through
 * sanitizeMessage.
 */
package com.zenladex.ddot.logging

import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Best-effort redaction for exports.
 */
object D3LogSanitizer {

    /**
     * The value runs up to the next whitespace. For example, "Password: abc" becomes
     * "Password=****": the key keeps its case and the separator becomes '='.
     */
    private val passwordAssignment = Pattern.compile("(?i)(password|passwd|pwd)\\s*[:=]\\s*\\S+")
    private val bearerToken = Pattern.compile("(?i)bearer\\s+\\S+")
    private val jwtLike =
        Pattern.compile("\\beyJ[A-Za-z0-9_-]+\\.eyJ[A-Za-z0-9_-]+\\.\\S+")
    /**
     * Only runs of 48 or more hex digits bounded by word breaks are matched, so shorter ones pass
     * through.
     */
    private val longHexRun = Pattern.compile("\\b[0-9a-fA-F]{48,}\\b")

    /**
     * The leading and trailing .* combined with matches() mean any key that contains one of these
     * words is caught, for example "oauth_state".
     */
    private val sensitiveMetaKey = Pattern.compile(
        "(?i).*(password|passwd|pwd|secret|token|authorization|auth|apikey|api_key|credential).*"
    )

    fun sanitizeMessage(message: String): String {
        var out = message
        out = replacePasswordAssignments(out)
        // Bearer runs before the JWT rule, so "Bearer eyJ..." becomes "Bearer ****" and the JWT
        // pattern never sees that token.
        out = replacePattern(bearerToken, out, "Bearer ****")
        out = replacePattern(jwtLike, out, "[JWT_REDACTED]")
        out = replacePattern(longHexRun, out, "[hex_redacted]")
        return out
    }

    fun sanitizeMetaValue(key: String, value: String): String {
        if (sensitiveMetaKey.matcher(key).matches()) return "****"
        return sanitizeMessage(value)
    }

    fun sanitizeMetaMap(meta: Map<String, String>?): Map<String, String>? {
        // A null map or an empty map is returned as it is.
        if (meta.isNullOrEmpty()) return meta
        return meta.mapValues { (k, v) ->
            if (sensitiveMetaKey.matcher(k).matches()) "****" else sanitizeMessage(v)
        }
    }

    private fun replacePasswordAssignments(input: String): String {
        val m = passwordAssignment.matcher(input)
        val sb = StringBuffer()
        while (m.find()) {
            val key = m.group(1)
            m.appendReplacement(sb, Matcher.quoteReplacement("$key=****"))
        }
        m.appendTail(sb)
        return sb.toString()
    }

    private fun replacePattern(p: Pattern, input: String, replacement: String): String {
        val m = p.matcher(input)
        val sb = StringBuffer()
        // The replacement is quoted once so that any '$' or '\' in it is taken literally.
        val quoted = Matcher.quoteReplacement(replacement)
        while (m.find()) {
            m.appendReplacement(sb, quoted)
        }
        m.appendTail(sb)
        return sb.toString()
    }
}
