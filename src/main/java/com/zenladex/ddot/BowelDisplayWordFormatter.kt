/*
 * Titlecases only a word's first character, using US locale rules, when it is lowercase; the rest
 * is unchanged.
 */
package com.zenladex.ddot

import java.util.Locale

@Suppress("ktlint:standard:function-naming")
internal object BowelDisplayWordFormatter : (String) -> CharSequence {
    override fun invoke(word: String): CharSequence = word.replaceFirstChar { character ->
        if (character.isLowerCase()) character.titlecase(Locale.US) else character.toString()
    }
}
