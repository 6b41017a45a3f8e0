/*
 * Gives each chart kind an accent colour and a two-stop gradient. The first three kinds run from a
 * light stop to a darker one.
 */
package com.zenladex.ddot

import androidx.compose.ui.graphics.Color

internal enum class MoodPieKind(val accent: Color, val gradient: List<Color>) {
    MOOD(
        accent = Color(0xFF38947A),
        gradient = listOf(
            Color(0xFF8CE0B8),
            Color(0xFF1F7A61)
        )
    ),
    STRESS(
        accent = Color(0xFFE68438),
        gradient = listOf(
            Color(0xFFFFC773),
            Color(0xFFE66B2E)
        )
    ),
    ENERGY(
        accent = Color(0xFFF2B82E),
        gradient = listOf(
            Color(0xFFFFE673),
            Color(0xFFEB941A)
        )
    ),
    /**
     * CRAVINGS uses MoodPrimary both as its accent and as its gradient end, so it follows that
     * shared colour.
     */
    CRAVINGS(
        accent = MoodPrimary,
        gradient = listOf(
            Color(0xFF73C7F2),
            MoodPrimary
        )
    ),
}
