package com.zenladex.ddot

import java.util.Locale

/**
 * "hELLO" becomes "Hello"; Locale.US keeps casing independent of device locale.
 */
internal val CapitalizeFirstLetter: (String) -> CharSequence = { part ->
    part.lowercase(Locale.US).replaceFirstChar { it.uppercase(Locale.US) }
}
