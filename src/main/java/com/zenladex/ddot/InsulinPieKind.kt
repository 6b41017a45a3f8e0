/*
 * Names each kind of insulin pie segment together with its short display title.
 */
package com.zenladex.ddot

internal enum class InsulinPieKind(
    val title: String,
) {
    Today("Today"),
    Latest("Latest"),
    Logs("24h"),
    Average("Avg"),
}
