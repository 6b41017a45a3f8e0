/*
 * Gives each pie category an accent color and a two-stop gradient as RGB floats; TIMES reuses
 * UrinePrimary as its accent and second stop.
 */
package com.zenladex.ddot

import androidx.compose.ui.graphics.Color

internal enum class UrinePieKind(val accent: Color, val gradient: List<Color>) {
    COLOR(Color(0.92f, 0.72f, 0.12f), listOf(Color(1.0f, 0.92f, 0.45f), Color(0.88f, 0.62f, 0.08f))),
    SMELL(Color(0.12f, 0.62f, 0.38f), listOf(Color(0.55f, 0.9f, 0.7f), Color(0.08f, 0.52f, 0.32f))),
    URGENCY(Color(0.18f, 0.48f, 0.96f), listOf(Color(0.45f, 0.72f, 1.0f), Color(0.12f, 0.38f, 0.92f))),
    TIMES(UrinePrimary, listOf(Color(0.45f, 0.78f, 0.95f), UrinePrimary))
}
