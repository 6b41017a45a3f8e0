/*
 * Two word transforms: one lowercases the whole word and then uppercases its first character, the
 * other only title-cases a lowercase first character.
 */
package com.zenladex.ddot

import java.util.Locale

internal val TitleCaseWord: (String) -> CharSequence = { part ->
    part.lowercase(Locale.US).replaceFirstChar { it.uppercase(Locale.US) }
}

private object CapitalizeFirstLetter : (String) -> CharSequence {
    override fun invoke(part: String): CharSequence =
        if (part.isEmpty()) part else buildString {
            append(if (part.first().isLowerCase()) part.first().titlecase(Locale.US) else part.first().toString())
            append(part.substring(1))
        }
}
