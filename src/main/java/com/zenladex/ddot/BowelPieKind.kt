/*
 * Lists the four dashboard pie kinds, each with an accent colour and a two-stop gradient.
 */
package com.zenladex.ddot

import androidx.compose.ui.graphics.Color

internal enum class BowelPieKind(val accent: Color, val gradient: List<Color>) {
    COLOR(
        accent = Color(0.72f, 0.48f, 0.18f),
        gradient = listOf(Color(0.95f, 0.78f, 0.4f), Color(0.62f, 0.38f, 0.12f)),
    ),
    FORM(
        accent = Color(0.18f, 0.48f, 0.96f),
        gradient = listOf(Color(0.45f, 0.72f, 1.0f), Color(0.12f, 0.38f, 0.92f)),
    ),
    PAIN(
        accent = Color(0.92f, 0.52f, 0.07f),
        gradient = listOf(Color(1.0f, 0.82f, 0.4f), Color(0.94f, 0.42f, 0.1f)),
    ),
    /**
     * URGENCY ends its gradient on the same BowelPrimary colour it uses as its accent.
     */
    URGENCY(
        accent = BowelPrimary,
        gradient = listOf(Color(0.45f, 0.78f, 0.95f), BowelPrimary),
    ),
}
