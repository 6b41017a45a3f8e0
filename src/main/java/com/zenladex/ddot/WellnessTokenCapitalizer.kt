/*
 * Capitalizes one token by lowercasing all of it and then uppercasing its first character, using
 * US locale rules.
 */
package com.zenladex.ddot

import java.util.Locale

@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
internal object WellnessTokenCapitalizer : kotlin.jvm.functions.Function1<kotlin.String, kotlin.CharSequence> {
    /**
     * Example: "hEART" becomes "Heart", and an empty string stays empty.
     */
    override fun invoke(part: kotlin.String): kotlin.CharSequence =
        part.lowercase(Locale.US).replaceFirstChar { it.uppercase(Locale.US) }
}
