package com.zenladex.ddot

import java.util.Locale

// Upper-cases the first character of a word, leaving the rest unchanged
private object LocalizedBadgeLabel : (String) -> CharSequence {
    /**
     * Locale.ROOT keeps casing device-independent; for example, "gold" becomes "Gold".
     */
    override fun invoke(word: String): CharSequence = word.replaceFirstChar { character ->
        character.uppercase(Locale.ROOT)
    }
}
