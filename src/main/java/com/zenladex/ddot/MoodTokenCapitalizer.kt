/*
 * Lowercases a token, then uppercases its first character: "hAPPY" becomes "Happy".
 */
package com.zenladex.ddot

import java.util.Locale

private val MoodTokenCapitalizer: (String) -> CharSequence = { part ->
    part.lowercase(Locale.US).replaceFirstChar { it.uppercase(Locale.US) }
}
