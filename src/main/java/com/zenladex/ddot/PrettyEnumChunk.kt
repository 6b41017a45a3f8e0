/*
 * Titlecases the chunk's first character under the US locale if it is lowercase. Every other
 * character, and an empty chunk, stays unchanged.
 */
package com.zenladex.ddot

import java.util.Locale

internal val PrettyEnumChunk: (String) -> CharSequence = { chunk ->
    chunk.replaceFirstChar { first ->
        if (first.isLowerCase()) {
            first.titlecase(Locale.US)
        } else {
            first.toString()
        }
    }
}
