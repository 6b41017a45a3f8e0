/*
 * Title-cases only a lowercase first character, using US rules, so "soft" becomes "Soft".
 */
package com.zenladex.ddot

import java.util.Locale

internal object BowelTokenTitleCase : (String) -> CharSequence {
    override fun invoke(value: String) = value.replaceFirstChar { ch ->
        if (ch.isLowerCase()) ch.titlecase(Locale.US) else ch.toString()
    }
}
